/*
 * Plays the UART module for Robolectric: it builds service ffe0 with ffe1 and, if asked, ffe2.
 * When the app connects, the interceptor hands over that service, allows notifications on both
 * characteristics and wraps the app's callback in Recorder before reporting the connection.
 * Recorder forwards the events and logs each write and descriptor write into the lists a test
 * reads. notifyData and notifyFunction push values into the app's callback and need a connection
 * first, since gatt is only set by the interceptor.
 */
package com.example.jdy_touchuang;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the BLE UART module through Robolectric's Bluetooth shadows: it answers a connect, offers
 * service ffe0 with ffe1 (serial data) and, unless told otherwise, ffe2 (function commands),
 * records what the app writes and which notifications it turns on, and sends notifications.
 */
public class Module {
	/**
	 * The same UUIDs BluetoothLeService uses, repeated because its fields are private.
	 */
	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID FUNCTION = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	final BluetoothDevice device;
	/**
	 * Copies of each value the app wrote to ffe1 and ffe2, in order.
	 */
	final List<byte[]> dataWrites = new ArrayList<byte[]>();
	final List<byte[]> functionWrites = new ArrayList<byte[]>();
	/**
	 * The characteristic of each descriptor the app wrote, one entry per write.
	 */
	final List<UUID> notifying = new ArrayList<UUID>();
	/**
	 * Each connection state passed to the app, such as BluetoothProfile.STATE_CONNECTED.
	 */
	final List<Integer> states = new ArrayList<Integer>();
	/**
	 * Set only by the interceptor, so it is null until the app connects.
	 */
	BluetoothGatt gatt;
	private final BluetoothGattCharacteristic data = characteristic(DATA);
	/**
	 * Built even without ffe2, so allowCharacteristicNotification below always has a
	 * characteristic to take.
	 */
	private final BluetoothGattCharacteristic function = characteristic(FUNCTION);

	Module(String address, String name, boolean withFunction) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		final BluetoothGattService service = new BluetoothGattService(SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(data);
		// Without ffe2, get_connected_status on the app side reads 1 instead of 2.
		if (withFunction)
			service.addCharacteristic(function);
		// Runs each time the app calls connectGatt on this device, setting gatt anew.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			shadowOf(g).addDiscoverableService(service);
			shadowOf(g).allowCharacteristicNotification(data);
			shadowOf(g).allowCharacteristicNotification(function);
			// The wrapper goes in before notifyConnection so the connect event passes through
			// Recorder too.
			shadowOf(g).setGattCallback(new Recorder(shadowOf(g).getGattCallback()));
			// Reports the connection to the wrapped callback; the app then starts service
			// discovery and finds ffe0.
			shadowOf(g).notifyConnection(address);
		});
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid) {
		// Write without response plus notify, with the 2902 descriptor the app writes to turn
		// notifications on.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	void notifyData(int... bytes) {
		notify(data, bytes);
	}

	void notifyFunction(int... bytes) {
		notify(function, bytes);
	}

	private void notify(BluetoothGattCharacteristic c, int... bytes) {
		// Each int is cut to its low byte, so 0xf6 and 246 give the same byte.
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			value[i] = (byte) bytes[i];
		c.setValue(value);
		// Calls the callback directly on the test thread; the broadcast BluetoothLeService sends
		// in turn arrives when the looper idles.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
	}

	/** Hands every event on to the app's callback and keeps what each write brought. */
	private class Recorder extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Recorder(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			states.add(newState);
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			app.onCharacteristicChanged(g, c);
		}

		/**
		 * Anything not ffe1 counts as a function write; the value is cloned so a later change to
		 * the characteristic's array does not alter the record.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			(c.getUuid().equals(DATA) ? dataWrites : functionWrites).add(c.getValue().clone());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			// Records the UUID of the descriptor's characteristic, not of the descriptor.
			notifying.add(d.getCharacteristic().getUuid());
		}
	}
}
