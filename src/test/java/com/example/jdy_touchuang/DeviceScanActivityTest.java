/*
 * Drives the scan screen from jdy_Activity3's settings button and answers its result back the way
 * Android would. openScan makes Bluetooth LE available, checks the request the main screen started
 * and builds the scan activity from that intent; answer passes the scan screen's result code and
 * intent to the main screen and lets the looper run. The tests cover picking a device, backing
 * out, the ten-second scan limit and a phone without Bluetooth LE.
 */
package com.example.jdy_touchuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.main.DeviceScanActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class DeviceScanActivityTest extends Screen {
	/**
	 * A second module address, distinct from MAC and from the unnamed device the scan also
	 * reports.
	 */
	static final String OTHER = "66:77:88:99:AA:BB";

	/**
	 * The default adapter's shadow, which records the scan callbacks registered on it.
	 */
	final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());

	private IntentForResult started;

	/** Opens the scan screen through the settings button, on a phone with Bluetooth LE on. */
	private DeviceScanActivity openScan() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter.setEnabled(true);
		click(R.id.img_btn_setting);
		// The settings button must start the scan screen for a result with request code 1.
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceScanActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		return Robolectric.buildActivity(DeviceScanActivity.class, started.intent).setup().get();
	}

	private void answer(DeviceScanActivity scan) {
		// Robolectric does not deliver results by itself; this hands the scan screen's result to
		// the main screen's onActivityResult.
		shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(),
				shadowOf(scan).getResultIntent());
		idle();
	}

	@Test
	public void pickConnectsToTheDeviceAndBackKeepsIt() {
		DateSheredpreference.initUserInfo(app, MAC);
		// flag_anmo 0 on the first device keeps the 磁疗按摩 tab out, as the first tabs check shows.
		DateSheredpreference.saveSingleKey(app, MAC + "flag_anmo", 0);
		connect(true);
		assertEquals(Arrays.asList("通风", "加热", "气囊腰托"), tabs());
		Module other = new Module(OTHER, "seat2", true);
		// No name is set on this device, so its row shows unknown_device.
		BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");

		DeviceScanActivity scan = openScan();
		BluetoothAdapter.LeScanCallback found = adapter.getSingleLeScanCallback();
		found.onLeScan(first, -60, new byte[0]);
		found.onLeScan(other.device, -50, new byte[0]);
		// The repeat report of first is dropped, leaving two rows.
		found.onLeScan(first, -58, new byte[0]);
		idle();
		ListView list = scan.getListView();
		assertEquals(2, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.device_name);
		assertEquals(scan.getString(R.string.unknown_device), name.getText().toString());

		// Row 1 is other; picking it must stop the scan and finish the screen with RESULT_OK.
		shadowOf(list).performItemClick(1);
		assertTrue(scan.isFinishing());
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		answer(scan);
		// The pick gives the new device flag_anmo 1 and exactly one GATT, adds the 磁疗按摩 tab and
		// stores its address as the last device.
		assertEquals(1, DateSheredpreference.getSingleKey(app, OTHER + "flag_anmo"));
		assertEquals(1, shadowOf(other.device).getBluetoothGatts().size());
		assertEquals(Arrays.asList("通风", "加热", "磁疗按摩", "气囊腰托"), tabs());
		assertEquals(OTHER, DateSheredpreference.getSingleKey2(app, "mDeviceAddress"));

		scan = openScan();
		// Back leaves with RESULT_CANCELED; the stored address and the single GATT stay as they
		// were.
		scan.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		answer(scan);
		assertEquals(OTHER, DateSheredpreference.getSingleKey2(app, "mDeviceAddress"));
		assertEquals(1, shadowOf(other.device).getBluetoothGatts().size());
	}

	@Test
	public void scanStopsAfterItsPeriod() {
		launch();
		openScan();
		// Ten seconds is SCAN_PERIOD, so the posted stop runs and unregisters the scan callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withoutBluetoothLeTheScanScreenSaysSoAndCloses() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Built without an intent, as the activity finishes in onCreate with the toast.
		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		assertTrue(scan.isFinishing());
		assertEquals(scan.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
	}
}
