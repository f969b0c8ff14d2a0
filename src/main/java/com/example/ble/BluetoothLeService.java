package com.example.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Connects to the BLE UART module and talks to it over GATT. The module offers service ffe0:
 * ffe1 carries the serial data both ways, ffe2 takes the module's own function commands and
 * answers on it. Function commands (written to ffe2):
 * <pre>
 * e7 f1..f4 01/00   key 1..4 on / off (sent by the activity)
 * e7 f6             ask for the keys' states; the module answers f6 a b c d
 * e7 f7 hh ll       PWM frequency in Hz, high byte first        set_PWM_frequency
 * e7 f8 01/00       PWM output open / closed                    set_PWM_OPEN
 * e7 f9 a b c d     pulse of PWM channels 1..4, 0-255 each      set_PWM_ALL_pulse
 * e7 fa p1..p6      app password, six ASCII characters          set_APP_PASSWORD
 * </pre>
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private final static String ACTION_DATA_AVAILABLE1 = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE1";
	private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	private final static String EXTRA_DATA1 = "com.example.bluetooth.le.EXTRA_DATA1";

	private final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID UUID_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final static UUID UUID_FUNCTION = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if (UUID_DATA.equals(characteristic.getUuid())) {
				sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA,
						characteristic.getValue()));
			} else if (UUID_FUNCTION.equals(characteristic.getUuid())) {
				sendBroadcast(new Intent(ACTION_DATA_AVAILABLE1).putExtra(EXTRA_DATA1,
						characteristic.getValue()));
			}
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Takes the adapter from the BluetoothManager; false when the device has none.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Asks for a connection to the device; the result comes through the GATT callback. The open
	 * GATT of the same address is reused.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false,
				mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * 2 when service ffe0 holds ffe1 and ffe2, 1 when it holds only ffe1, 0 otherwise.
	 */
	public int get_connected_status(List<BluetoothGattService> gattServices) {
		for (BluetoothGattService service : gattServices) {
			if (UUID_SERVICE.equals(service.getUuid())
					&& service.getCharacteristic(UUID_DATA) != null) {
				return service.getCharacteristic(UUID_FUNCTION) != null ? 2 : 1;
			}
		}
		return 0;
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		if (mBluetoothGatt == null)
			return null;
		BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	/**
	 * Turns on the notifications of ffe1 (0) or ffe2 (1).
	 */
	public void enable_JDY_ble(int p) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(p == 0 ? UUID_DATA
				: UUID_FUNCTION);
		if (characteristic == null)
			return;
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private boolean write(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
		if (characteristic == null)
			return false;
		characteristic.setValue(value);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void function_data(byte[] data) {
		write(UUID_FUNCTION, data);
	}

	public void set_APP_PASSWORD(String password) {
		byte[] p = password.getBytes();
		byte[] WriteBytes = new byte[2 + p.length];
		WriteBytes[0] = (byte) 0xe7;
		WriteBytes[1] = (byte) 0xfa;
		System.arraycopy(p, 0, WriteBytes, 2, p.length);
		function_data(WriteBytes);
	}

	public void set_PWM_frequency(int frequency) {
		function_data(new byte[] { (byte) 0xe7, (byte) 0xf7, (byte) (frequency >> 8),
				(byte) frequency });
	}

	public void set_PWM_OPEN(int open) {
		function_data(new byte[] { (byte) 0xe7, (byte) 0xf8, (byte) open });
	}

	public void set_PWM_ALL_pulse(int pwm1, int pwm2, int pwm3, int pwm4) {
		function_data(new byte[] { (byte) 0xe7, (byte) 0xf9, (byte) pwm1, (byte) pwm2,
				(byte) pwm3, (byte) pwm4 });
	}

	/**
	 * Sends the text to ffe1 in packets of at most 20 bytes: with hex true as hex digits (spaces
	 * allowed), else as the text's bytes. Returns how many bytes were sent; hex text that is not
	 * whole bytes sends nothing.
	 */
	public int txxx(String text, boolean hex) {
		byte[] data = hex ? hex2byte(text.replace(" ", "").getBytes()) : text.getBytes();
		if (data == null)
			return 0;
		int sent = 0;
		for (int i = 0; i < data.length; i += 20) {
			if (i > 0)
				Delay_ms(20);
			byte[] packet = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
			if (write(UUID_DATA, packet))
				sent += packet.length;
		}
		return sent;
	}

	/**
	 * ASCII hex digits to bytes, two digits a byte; null when they are not whole hex bytes.
	 */
	public byte[] hex2byte(byte[] b) {
		if (b.length % 2 != 0)
			return null;
		byte[] out = new byte[b.length / 2];
		for (int n = 0; n < b.length; n += 2) {
			int high = Character.digit(b[n], 16);
			int low = Character.digit(b[n + 1], 16);
			if (high < 0 || low < 0)
				return null;
			out[n / 2] = (byte) (high * 16 + low);
		}
		return out;
	}

	public String bytesToHexString1(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		for (byte b : src)
			stringBuilder.append(String.format("%02x", b));
		return stringBuilder.toString();
	}

	public void Delay_ms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
