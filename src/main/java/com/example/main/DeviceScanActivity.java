/*
 * Lists the BLE devices a scan finds and hands the picked one back to the caller as an activity
 * result. onResume builds a fresh list adapter and starts a scan, and the scan callback posts each
 * find to the UI thread, where the adapter adds it unless it is already listed. scanLeDevice owns
 * the scan state: starting posts mStopScan SCAN_PERIOD later, and stopping cancels that post,
 * clears mScanning and stops the adapter scan. onPause, a pick and the timer can each end the
 * scan, and a stop after the first one does nothing.
 */
package com.example.main;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jdy_touchuang.R;
import com.example.jdy_touchuang.jdy_Activity3;

import java.util.ArrayList;

/**
 * Scans for BLE devices and lists each one found once. A pick answers jdy_Activity3 with
 * RESULT_OK and the device's name and address; Back answers RESULT_CANCELED.
 */
public class DeviceScanActivity extends ListActivity {

	// 扫描10秒后停止
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Null on a phone without Bluetooth; onCreate then finishes before any scan uses it.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	/**
	 * True only between a start and a stop, so a second stop finds it false and skips the cancel
	 * and stopLeScan.
	 */
	private boolean mScanning;
	/**
	 * Created in onCreate on the main thread, so mStopScan runs on that thread.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
		// The missing feature and the missing adapter share one message; finish() in onCreate
		// makes Android go to onDestroy without onResume, so no scan starts.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				|| mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter on each resume drops the devices found before a pause; they appear again
		// as the new scan finds them.
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		setListAdapter(mLeDeviceListAdapter);
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
		// The scan is stopped before finishing so it does not outlive the screen.
		scanLeDevice(false);
		final Intent intent = new Intent();
		intent.putExtra(jdy_Activity3.EXTRAS_DEVICE_NAME, device.getName());
		intent.putExtra(jdy_Activity3.EXTRAS_DEVICE_ADDRESS, device.getAddress());
		// The caller reads the name and address under the keys jdy_Activity3 declares; the name is
		// null for a device that reported none.
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * One shared instance, so removeCallbacks in scanLeDevice can find and cancel the pending
	 * post.
	 */
	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// After SCAN_PERIOD, 10000 ms, mStopScan calls back here with false.
			mHandler.postDelayed(mStopScan, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (mScanning) {
			mHandler.removeCallbacks(mStopScan);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan callback is not bound to the UI thread, so the list and its
			// notifyDataSetChanged are only touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLeDeviceListAdapter.addDevice(device);
				}
			});
		}
	};

	private class LeDeviceListAdapter extends BaseAdapter {
		private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

		public void addDevice(BluetoothDevice device) {
			// BluetoothDevice.equals compares addresses, so a device seen again with a new RSSI
			// stays one row.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				notifyDataSetChanged();
			}
		}

		public BluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Devices are only appended, so a position, used as the id, keeps naming the same
			// device.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Inflates a row only when no recycled one is passed in.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listitem_device, viewGroup, false);
			}
			BluetoothDevice device = mLeDevices.get(i);
			String deviceName = device.getName();
			// A null or empty name shows the unknown_device string instead.
			if (deviceName != null && deviceName.length() > 0)
				((TextView) view.findViewById(R.id.device_name)).setText(deviceName);
			else
				((TextView) view.findViewById(R.id.device_name)).setText(R.string.unknown_device);
			((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
			return view;
		}
	}
}
