/*
 * Drives a Bluetooth LE device through the bound BluetoothLeService. The activity reconnects to
 * the address saved in DateSheredpreference, exchanges raw text or hex with the device, and builds
 * a TabHost of control tabs (wind1, wind2, jiare, anmo, qinang) chosen by per-address flags.
 * mGattUpdateReceiver routes connection broadcasts to displayGattServices, which sets mConnected
 * and sends the handshake. It routes data broadcasts to displayData, which appends received bytes
 * to the log and replays them onto the tab buttons through init_tabhost_status; is_update_status
 * keeps that replay from sending the matching commands back. A one-second Timer started in
 * initTabHostView animates the wind and qinang images from the *_FLAG fields and retries the
 * connection, sharing mConnected, mConnecting and mySeconds with the UI thread.
 */
package com.example.jdy_touchuang;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.ble.BluetoothLeService;
import com.example.main.DeviceScanActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the listener of seekBar1, so moving the bar sends the same duty value to all four
 * PWM channels while connected.
 */
public class jdy_Activity3 extends Activity implements OnSeekBarChangeListener {

	private final static String TAG = jdy_Activity3.class.getSimpleName();

	/**
	 * Intent extra keys that onActivityResult reads from the result of DeviceScanActivity to pick
	 * a new device.
	 */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private int i = 0;
	private String mDeviceName;
	private String mDeviceAddress;

	private TextView mConnectionState;
	private TextView mDataField;

	/**
	 * Received data as shown in rx_data_id_1; displayData empties it once it reaches 5000
	 * characters, and the clear button empties it as well.
	 */
	private StringBuffer sbValues;
	private int TIME = 1000;
	private Handler mHandler;
	/**
	 * Period in milliseconds of the timer task in initTabHostView, so each unit of mySeconds is
	 * one tick of about a second.
	 */
	private static final long SCAN_PERIOD = 1000;

	private BluetoothLeService mBluetoothLeService;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Becomes true only in displayGattServices, after the service check passes while
	 * connect_status_bit is set; the disconnect broadcast and a new device choice set it false.
	 * Every write path and most button handlers test it.
	 */
	private boolean mConnected = false;
	/**
	 * True while a connect request is outstanding. updateConnectionState clears it on success, and
	 * the timer clears it after more than 10 ticks so that a retry can be made.
	 */
	private boolean mConnecting = true;
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	EditText mayjor_txt, minor_txt, password_ed, uuid_1001_ed;
	EditText ibeacon_uuid;
	EditText rx_data_id_1;
	EditText txd_txt;

	EditText dev_Name;

	Button IBeacon_set_button, password_wrt, name_button;

	Button password_enable_bt;
	Button clear_button, send_button, enable_button;
	private Button IO_H_button, IO_L_button;

	ToggleButton key1, key2, key3, key4;

	Switch switch1;
	SeekBar seekBar1;
	TextView textView5, tx;

	CheckBox checkBox5, checkBox1;

	private ImageButton img_btn_setting;

	private RelativeLayout jiare_rl_up,anmo_rl_up,qinang_rl_up;
	private ImageButton wind1_img_btn_1, wind1_img_btn_2, wind1_img_btn_3;
	private Button wind_btn_1,wind_btn_2,wind_btn_3;

	private ProgressBar wind1_progressBar,wind2_progressBar;

	private ImageView jiare_img, wind_img_1, wind_img_2,qinang_img;

	private ImageButton wind2_img_btn_1, wind2_img_btn_2, wind2_img_btn_3,jiare_img_btn_1,qinang_img_btn_1;
	private Button jiare_btn_1,jiare_btn_2,jiare_btn_3,jiare_btn_4;
	private Button anmo_btn_1,anmo_btn_2,anmo_btn_3,anmo_btn_4;
	private Button qinang_btn_1,qinang_btn_2,qinang_btn_3,qinang_btn_4;
	
	
	RotateAnimation animation;
	/**
	 * Timer tick counter. Its parity makes the wind images blink, and it drives the retry delay; a
	 * retry or a count above 10 sets it back to 0.
	 */
	int mySeconds = 0;
	int mySeconds_wind1 = 0;
	int mySeconds_wind2 = 0;
	int mySeconds_jiare = 0;
	int mySeconds_anmo = 0;
	int mySeconds_qinang = 0;
	/**
	 * Running sum of the values txxx returns for each send, shown in the tx label and zeroed by
	 * the clear button.
	 */
	int tx_count = 0;
	/**
	 * Lets a disconnect post at most one reconnect message; displayGattServices sets it back to 0
	 * after the services are discovered again.
	 */
	int connect_count = 0;

	String currentMAC = "";
	/**
	 * True between the ACTION_GATT_CONNECTED and ACTION_GATT_DISCONNECTED broadcasts.
	 * displayGattServices marks the link usable only while it is set, and sendCMD needs both it
	 * and mConnected.
	 */
	boolean connect_status_bit = false;

	// 代码管理服务的生命周期。
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Runs on the main thread once bindService completes. If a device address was saved it
			// connects at once, so the first connection does not have to wait for the timer.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}

			// 自动连接到设备上成功启动初始化后。
			if (mDeviceAddress.length() > 0) {
				mBluetoothLeService.connect(mDeviceAddress);
				mConnecting = true;
			}

			// The connect call is made even when initialize returned false, because finish() does
			// not end this method.
			Log.e(TAG, "-----------connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes the handler and the timer skip their connect attempts
			// until the service binds again.
			mBluetoothLeService = null;
			Log.e(TAG, "-----------disconnected");
		}
	};

	// 处理各种活动的意图事件。
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action strings must match those registered in makeGattUpdateIntentFilter, or the
			// receiver never sees them.
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				connect_status_bit = true;
				invalidateOptionsMenu();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Disables the controls and resets the data counter text, then posts a single
				// reconnect request to the handler.
				mConnected = false;
				updateConnectionState(R.string.disconnected);
				connect_status_bit = false;
				show_view(false);
				invalidateOptionsMenu();
				clearUI();
				// connect_count stays 1 until displayGattServices resets it, so repeated
				// disconnect broadcasts before the services are found do not queue more connect
				// requests.
				if (connect_count == 0) {
					connect_count = 1;

					Message message = new Message();
					message.what = 1;
					jdy_Activity3.this.handler.sendMessage(message);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Show all the supported services and characteristics on the
				// user interface.
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices());
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// The payload arrives as a byte array extra and goes through displayData. The
				// second data action uses its own extra key and goes to displayData1.
				displayData(intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE1"
					.equals(action)) {
				displayData1(intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA1"));
			}
		}
	};

	/**
	 * Returning false leaves the child click to the list's default handling.
	 */
	private final ExpandableListView.OnChildClickListener servicesListClickListner = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			return false;
		}
	};

	/**
	 * Only resets the byte-count field; sbValues and rx_data_id_1 keep their text.
	 */
	private void clearUI() {
		mDataField.setText(R.string.no_data);

	}

	/**
	 * Switches the send button, the four toggles, the switch and the seek bar on or off together;
	 * the clear button and the tab buttons are not touched.
	 */
	void show_view(boolean show) {
		if (show == true) {
			send_button.setEnabled(true);
			key1.setEnabled(true);
			key2.setEnabled(true);
			key3.setEnabled(true);
			key4.setEnabled(true);
			switch1.setEnabled(true);
			seekBar1.setEnabled(true);
 
		} else {
			send_button.setEnabled(false);
			key1.setEnabled(false);
			key2.setEnabled(false);
			key3.setEnabled(false);
			key4.setEnabled(false);
			switch1.setEnabled(false);
			seekBar1.setEnabled(false);
 
		}
	}

	/**
	 * Blocks the calling thread for ms milliseconds. An interruption is printed and the method
	 * returns early.
	 */
	public void delay(int ms){  
		  try {    
		   Thread.sleep(ms);//毫秒    
		  }    
		  catch(InterruptedException e) {   
		   e.printStackTrace();   
		  }       
		 } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold every id looked up below, because each findViewById result is used
		// without a null check.
		setContentView(R.layout.gatt_services_characteristics2);

		setTitle("透传");
 

		// Reloads the last device that updateConnectionState saved. An empty address means no
		// device, and every connect path checks for that length.
		String myname = DateSheredpreference.getSingleKey2(
				getApplicationContext(), "mDeviceName");
		String mymac = DateSheredpreference.getSingleKey2(
				getApplicationContext(), "mDeviceAddress");
		if (mymac.length() > 0) {
			mDeviceName = myname;
			mDeviceAddress = mymac;
		} else {
			mDeviceName = "";
			mDeviceAddress = "";
		}

		((TextView) findViewById(R.id.device_address)).setText(mDeviceAddress);
		mConnectionState = (TextView) findViewById(R.id.connection_state);
		mDataField = (TextView) findViewById(R.id.data_value);

		send_button = (Button) findViewById(R.id.tx_button);
		send_button.setOnClickListener(listener);

		clear_button = (Button) findViewById(R.id.clear_button);
		clear_button.setOnClickListener(listener);

		txd_txt = (EditText) findViewById(R.id.tx_text);
		// Default transmit text, sent as typed when tx_button is pressed.
		txd_txt.setText("0102030405060708090A0102030405060708090A0102030405060708090A0102030405060708090A");
		txd_txt.clearFocus();

		rx_data_id_1 = (EditText) findViewById(R.id.rx_data_id_1);
		rx_data_id_1.setText("");
 
		key1 = (ToggleButton) findViewById(R.id.toggleButton1);
		key2 = (ToggleButton) findViewById(R.id.toggleButton2);
		key3 = (ToggleButton) findViewById(R.id.toggleButton3);
		key4 = (ToggleButton) findViewById(R.id.toggleButton4);
		key1.setOnClickListener(OnClickListener_listener);
		key2.setOnClickListener(OnClickListener_listener);
		key3.setOnClickListener(OnClickListener_listener);
		key4.setOnClickListener(OnClickListener_listener);

		textView5 = (TextView) findViewById(R.id.textView5);
		tx = (TextView) findViewById(R.id.tx);

		sbValues = new StringBuffer();

		mHandler = new Handler();

		switch1 = (Switch) findViewById(R.id.switch1);

		// Checking the switch sets the PWM frequency to 250, waits 20 ms and opens the PWM output;
		// unchecking closes it. Nothing is sent while not connected.
		switch1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					if (mConnected) {
						mBluetoothLeService.set_PWM_frequency(250);
						mBluetoothLeService.Delay_ms(20);
						mBluetoothLeService.set_PWM_OPEN(1);
					}
				} else {
					if (mConnected)
						mBluetoothLeService.set_PWM_OPEN(0);
				}
			}
		});

		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		seekBar1.setOnSeekBarChangeListener(this);
		// A maximum of 255 keeps the progress sent as pulse width within one byte's range.
		seekBar1.setMax(255);

		checkBox5 = (CheckBox) findViewById(R.id.checkBox5);
		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		// Checked means received bytes are shown as hex and also replayed by init_tabhost_status;
		// unchecked decodes them as text and skips the replay.
		checkBox5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					rx_hex = true;

				} else {
					rx_hex = false;
				}
			}
		});

		// The sense is inverted: a checked box sends the text as is (send_hex false), and an
		// unchecked box asks txxx to treat it as hex.
		checkBox1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					send_hex = false;

				} else {
					send_hex = true;
				}
			}
		});

		// handleMessage connects only if the service is already bound when the message is handled;
		// otherwise onServiceConnected makes the first attempt.
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);

		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null && mDeviceAddress.length() > 0) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			mConnecting = true;
			Log.d(TAG, "Connect request result=" + result);
		}

		// BIND_AUTO_CREATE starts the service if needed. onDestroy unbinds it.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// Controls start enabled even before any link exists; the handlers still check mConnected
		// before writing.
		show_view(true);

		// initTabHostView writes the default flags for a new address and starts the timer.
		// updateTabHost must come after it, because unboxing a missing flag throws and leaves the
		// tabs half built.
		get_pass();
		initTabHostView();
		updateTabHost();
	}

	boolean pass_en = false;

	/**
	 * Waits 100 ms through the service and then sends password_value. displayGattServices calls it
	 * last in the full handshake.
	 */
	public void enable_pass() {
		mBluetoothLeService.Delay_ms(100);
		mBluetoothLeService
 
		.set_APP_PASSWORD(password_value);
	}

	/**
	 * Reads the password from the "test" preferences. An empty result, which is the default when
	 * the key is absent, has length 0 and so falls back to 123456 like any value not exactly six
	 * characters long.
	 */
	public void get_pass() {
		password_value = getSharedPreference("DEV_PASSWORD_LEY_1000");
		if (password_value == null && password_value == "") {
			password_value = "123456";
		} else if (password_value.length() != 6) {
			password_value = "123456";
		}
	}

	/**
	 * Uses the private "test" preferences file, which is kept apart from the store
	 * DateSheredpreference manages.
	 */
	public String getSharedPreference(String key) {
		SharedPreferences mySharedPreferences = getSharedPreferences("test",
				Activity.MODE_PRIVATE);
		String name = mySharedPreferences.getString(key, "");
		return name;
	}

	/**
	 * commit writes synchronously, so the value is on disk when the method returns.
	 */
	public void setSharedPreference(String key, String values) {
		SharedPreferences mySharedPreferences = getSharedPreferences("test",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(key, values);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// flag_exit is cleared before the process ends, so the next launch does not exit
		// immediately.
		int tt = DateSheredpreference.getSingleKey(getApplicationContext(),
				"flag_exit");
		if (tt == 1) {
			DateSheredpreference.saveSingleKey(getApplicationContext(),
					"flag_exit", 0);
			finish();
			System.exit(0);
		}

		// Another screen can set flag_update_tabhost to 1 to request a rebuild; updateTabHost sets
		// it back to 0.
		tt = DateSheredpreference.getSingleKey(getApplicationContext(),
				"flag_update_tabhost");
		if (tt == 1) {
			updateTabHost();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver and binding are released first, so no broadcast or binder callback reaches
		// the activity while the link is torn down.
		unbindService(mServiceConnection);
		unregisterReceiver(mGattUpdateReceiver);
		mBluetoothLeService.disconnect();
		mBluetoothLeService = null;
		// Cancelling the timer stops the task that animates views and posts connect requests to
		// this activity.
		timer.cancel();
		timer = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so invalidateOptionsMenu in the receiver only re-runs
		// this empty menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * runOnUiThread runs the block at once when called from the main thread, as it is from the
	 * receiver, so the 500 ms sleep below holds up the UI thread.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no saved device the text is forced to disconnected, whatever resourceId
				// says.
				if (mDeviceAddress == null
						|| 0 >= mDeviceAddress.length()) {
					mConnectionState.setText(R.string.disconnected);
					updateTabHost();
					mConnecting = false;
				} else {
					mConnectionState.setText(resourceId);
					Log.e(TAG, "tx--------:a8");

					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
					// On connect the bare handshake "a8" is sent, unless a replay is in progress,
					// and mConnecting is cleared so the timer stops counting toward a retry.
					if (resourceId == R.string.connected) {
						sendCMDHAND(HAND);
						mConnecting = false;
					}

					// Saving the name and address here is what lets onCreate and the timer
					// reconnect to this device later.
					DateSheredpreference.saveSingleKey2(
							getApplicationContext(), "mDeviceName",
							mDeviceName);
					DateSheredpreference.saveSingleKey2(
							getApplicationContext(), "mDeviceAddress",
							mDeviceAddress);

					if (resourceId == R.string.disconnected) {
						updateTabHost();

						mConnecting = false;
					}
				}
			}
		});

		// displayGattServices sets mConnected before calling this, so a new connection restarts
		// all tick counters from 0.
		if (mConnected == true) {
			mySeconds = 0;
			mySeconds_wind1 = 0;
			mySeconds_wind2 = 0;
			mySeconds_jiare = 0;
			mySeconds_anmo = 0;
			mySeconds_qinang = 0;
		}

	}

	/**
	 * Total number of received bytes. It is shown in mDataField, and only the clear button resets
	 * it.
	 */
	int len_g = 0;
	String da = "";

	/**
	 * Encoding flag passed to txxx, driven by checkBox1.
	 */
	boolean send_hex = false;
	/**
	 * Starts true so that replay of received bytes is on until checkBox5 turns it off.
	 */
	boolean rx_hex = true;

	// 数据从蓝牙收到，显示在用户界面
	private void displayData(byte[] data1) {
		// Null or empty payloads are ignored, and no counters change.
		if (data1 != null && data1.length > 0) {
			if (rx_hex == true) {

				// Each byte becomes a space and two upper-case hex digits; for example {0x0E,
				// 0x85} appends " 0E 85".
				StringBuilder stringBuilder = new StringBuilder(
						sbValues.length());
				for (byte byteChar : data1)
					stringBuilder.append(String.format(" %02X", byteChar));
				String da = stringBuilder.toString();
				Log.e(TAG, "rx_hex--------: " + da);

				// The raw bytes are replayed onto the tabs before the text is shown, so a received
				// code updates the buttons without sending it back.
				init_tabhost_status(data1);

				sbValues.append(da);
				rx_data_id_1.setText(sbValues.toString());
			} else {
				String res = new String(data1);
				sbValues.append(res);
				rx_data_id_1.setText(sbValues.toString());
			}

			len_g = len_g + data1.length;
			// The cursor moves to the end only if the view holds at least as many characters as
			// the buffer, since setSelection past the text length would throw.
			if (sbValues.length() <= rx_data_id_1.getText().length()) {
				rx_data_id_1.setSelection(sbValues.length());
			}

			// Once the buffer reaches 5000 characters it is emptied completely; the view keeps the
			// old text until the next packet replaces it.
			if (sbValues.length() >= 5000) {
				sbValues.delete(0, sbValues.length());
			}
			mDataField.setText("" + len_g);
		}
	}

	/**
	 * A 5-byte frame starting with 0xF6 carries the four toggle states; only the value 1 checks a
	 * toggle. setChecked does not fire the click listener, so no E7 frame is sent back.
	 */
	private void displayData1(byte[] data1) {

		if (data1.length == 5 && data1[0] == (byte) 0xf6) {
			if (data1[1] == 1) {
				key1.setChecked(true);
			} else {
				key1.setChecked(false);
			}
			if (data1[2] == 1) {
				key2.setChecked(true);
			} else {
				key2.setChecked(false);
			}
			if (data1[3] == 1) {
				key3.setChecked(true);
			} else {
				key3.setChecked(false);
			}
			if (data1[4] == 1) {
				key4.setChecked(true);
			} else {
				key4.setChecked(false);
			}
		} else if (data1.length == 2 && data1[0] == (byte) 0x55
				&& data1[1] == (byte) 0x01) {

		}

	}

	/**
	 * get_connected_status selects how much of the handshake runs: 2 gives the full sequence with
	 * the E7 F6 frame and the password, 1 only calls enable_JDY_ble(0). Any other result, or an
	 * empty service list, changes nothing.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		if (gattServices.size() > 0
				&& mBluetoothLeService.get_connected_status(gattServices) == 2) {// 得到响应的服务
			// Re-arms the single reconnect that the disconnect broadcast may post.
			connect_count = 0;
			if (connect_status_bit) {
				// mConnected must be set before updateConnectionState, because sendCMD checks it
				// when the handshake is sent.
				mConnected = true;
				show_view(true);
				mBluetoothLeService.Delay_ms(100);

				// Calls enable_JDY_ble(0) and then enable_JDY_ble(1), each followed by a 100 ms
				// wait, before the first frame is written.
				mBluetoothLeService.enable_JDY_ble(0);
				mBluetoothLeService.Delay_ms(100);
				mBluetoothLeService.enable_JDY_ble(1);
				mBluetoothLeService.Delay_ms(100);

				byte[] WriteBytes = new byte[2];
				WriteBytes[0] = (byte) 0xe7;
				WriteBytes[1] = (byte) 0xf6;
				mBluetoothLeService.function_data(WriteBytes);

				// Sends "a8", saves the device and clears mConnecting, then enable_pass sends the
				// password after a further 100 ms.
				updateConnectionState(R.string.connected);

				enable_pass();
			}
		} else if (gattServices.size() > 0
				&& mBluetoothLeService.get_connected_status(gattServices) == 1) {
			// Reduced path: it marks the link usable and calls only enable_JDY_ble(0); no E7 frame
			// or password is sent.
			connect_count = 0;
			if (connect_status_bit) {
				mConnected = true;
				show_view(true);

				mBluetoothLeService.Delay_ms(100);

				mBluetoothLeService.enable_JDY_ble(0);

				updateConnectionState(R.string.connected);
			}
		}

	}

	// 处理各种事件
	private static IntentFilter makeGattUpdateIntentFilter() {
		// These five actions are the only ones mGattUpdateReceiver handles.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE1");
		return intentFilter;
	}

	/**
	 * Dims a view to half opacity while pressed and restores it on release or cancel. Returning
	 * false lets the normal click still fire.
	 */
	class OnTouchListenerTest implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// 按下管理
			case MotionEvent.ACTION_DOWN: {
				v.setAlpha(0.5f);
				break;
			}
			// 弹出Action_UP操作，被取消的按下也一样
			case MotionEvent.ACTION_CANCEL:
			// Falls through into default, which only breaks.
			case MotionEvent.ACTION_UP: {
				v.setAlpha(1.0f);
			}
			default:
				break;
			}
			return false;
		}

	}

	/**
	 * One shared instance is attached to every tab button. The qinang buttons replace it with
	 * their own listeners later in updateTabHost.
	 */
	OnTouchListenerTest listenerTouch = new OnTouchListenerTest();

 
	/**
	 * Six-character password sent by enable_pass; get_pass replaces it with the stored value or
	 * 123456.
	 */
	String password_value = "123456";

	/**
	 * Fires for code changes as well as user drags. All four channels receive the same value in
	 * the range 0..255, and the label is updated only while connected.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// 进度改变之后会回调
		if (mConnected) {
			mBluetoothLeService.set_PWM_ALL_pulse(seekBar.getProgress(),
					seekBar.getProgress(), seekBar.getProgress(),
					seekBar.getProgress());
			textView5.setText("暂空比：" + seekBar.getProgress());

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Created during construction on the main thread, so its messages run there. what=1 connects
	 * if the service is bound, the link is down and an address is known.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (mBluetoothLeService != null && !mConnected
						&& mDeviceAddress.length() > 0) {
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);

					mConnecting = true;
					Log.d(TAG, "Connect request result=" + result);
				}
			}
			// what=2 repeats the connect handshake; its four 100 ms sleeps block the thread for
			// about 400 ms.
			if (msg.what == 2) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.enable_JDY_ble(0);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.enable_JDY_ble(0);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.enable_JDY_ble(1);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				byte[] WriteBytes = new byte[2];
				WriteBytes[0] = (byte) 0xe7;
				WriteBytes[1] = (byte) 0xf6;
				mBluetoothLeService.function_data(WriteBytes);
			}
			// Both branches are checked, so one message could in principle run both.
			super.handleMessage(msg);
		}
	};

	// timer handling
	Timer timer = new Timer();
	/**
	 * Each run posts what=1, so the connect call itself happens on the handler's thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			jdy_Activity3.this.handler.sendMessage(message);
		}
	};

	/**
	 * Every tab command goes through here. While init_tabhost_status sets is_update_status,
	 * replayed clicks change the UI but send nothing.
	 */
	private void sendCMDHAND(String cmd) {
		if (is_update_status == false)
			sendCMD(cmd);
	}

	/**
	 * Prefixes the handshake string, e.g. "07" becomes "a807".
	 */
	private void sendCMD2(String cmd) {
		sendCMD(HAND + cmd);
	}

	/**
	 * Sends only when both link flags are set and adds txxx's return value to the transmit count.
	 * send_hex tells txxx how to read the string.
	 */
	private void sendCMD(String cmd) {
		if (connect_status_bit && mConnected) {
			tx_count = tx_count + mBluetoothLeService.txxx(cmd, send_hex);
			tx.setText("发送数据：" + tx_count + "");
		}
	}

	/**
	 * Toggles 1 to 4 map to F1..F4 in a three-byte frame E7, code, state; e.g. checking toggle 2
	 * sends E7 F2 01. While disconnected the toggle still flips, but nothing is sent.
	 */
	OnClickListener OnClickListener_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int cmd = 0;
			if (mConnected) {
				if (v.getId() == R.id.toggleButton1) {
					cmd = 0xf1;
				} else if (v.getId() == R.id.toggleButton2) {
					cmd = 0xf2;
				} else if (v.getId() == R.id.toggleButton3) {
					cmd = 0xf3;
				} else if (v.getId() == R.id.toggleButton4) {
					cmd = 0xf4;
				}

				// cmd stays 0 for a view that is none of the four toggles, and no frame is sent
				// for it.
				if (cmd != 0x00) {
					boolean o = ((ToggleButton) v).isChecked();
					if (o == true) {

						byte[] WriteBytes = new byte[3];
						WriteBytes[0] = (byte) 0xe7;
						WriteBytes[1] = (byte) cmd;
						WriteBytes[2] = (byte) 0x01;
						mBluetoothLeService.function_data(WriteBytes);

					} else {

						byte[] WriteBytes = new byte[3];
						WriteBytes[0] = (byte) 0xe7;
						WriteBytes[1] = (byte) cmd;
						WriteBytes[2] = (byte) 0x00;
						mBluetoothLeService.function_data(WriteBytes);
					}
				}
			}
		}

	};

	/**
	 * Shared by the clear and send buttons, which are told apart by view id.
	 */
	OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.clear_button:
				// Clearing resets the receive buffer, the byte count and the transmit count
				// together.
				sbValues.delete(0, sbValues.length());
				len_g = 0;
				da = "";
				rx_data_id_1.setText(da);
				mDataField.setText("" + len_g);
				tx_count = 0;
				tx.setText("发送数据：" + tx_count + "");
				break;
			case R.id.tx_button:
				if (connect_status_bit == true && mConnected) {
					// The text is trimmed before sending, so surrounding spaces never reach txxx.
					String tx_string = txd_txt.getText().toString().trim();
					tx_count = tx_count
							+ mBluetoothLeService.txxx(tx_string, send_hex);
					tx.setText("发送数据：" + tx_count + "");
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Must run before updateTabHost, which relies on the per-address keys written here and on the
	 * timer already running.
	 */
	public void initTabHostView() {
		img_btn_setting = (ImageButton) findViewById(R.id.img_btn_setting);
		// Request code 1 is the one onActivityResult handles to switch devices.
		img_btn_setting.setOnClickListener(new OnClickListener() {
			// 响应按钮事件
			@Override
			public void onClick(View v) {
				// 跳转到相应的activity
				final Intent intent1 = new Intent(jdy_Activity3.this,
						DeviceScanActivity.class);
				startActivityForResult(intent1, 1);

			}
		});
		Map<String, ?> user_data = DateSheredpreference
				.getAll(getApplicationContext());

		// The flag_wind1 key marks an address that already has defaults; a first-time address gets
		// all its flags from initUserInfo.
		if (user_data.containsKey(mDeviceAddress + "flag_wind1") == false) {
			DateSheredpreference.initUserInfo(getApplicationContext(),
					mDeviceAddress);

		}

		// Multiplies both values on every call. After one call the turn is 3,600,000 degrees over
		// 20,000,000 ms, the same 0.18 degrees per ms as 360 degrees in 2000 ms, but a cycle
		// restarts only every 20,000 seconds.
		toDegrees = toDegrees * magnify;
		duration = duration * magnify;
		animation = new RotateAnimation(0, toDegrees,// 旋转中心坐标
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置动画的一些属性
		animation.setDuration(duration);// 设置执行一次动画所需的时间
		LinearInterpolator lir = new LinearInterpolator();
		animation.setInterpolator(lir);// 设置插值器
		animation.setRepeatCount(Animation.INFINITE);// 设置重复次数
		animation.setRepeatMode(Animation.RESTART);

		// Runs on the Timer's own thread from now on, once every SCAN_PERIOD ms, so every view
		// change inside is posted with runOnUiThread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Animation runs only while connected; a missing flag key throws on unboxing and
				// is caught below, and the tick count still advances.
				if (mConnected) {
					try {
						Map<String, ?> user_data = DateSheredpreference.getAll(getApplicationContext());
						int flag = (int) user_data.get(mDeviceAddress
								+ "flag_wind1");
						if (flag == 1 || (int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {

							// On odd ticks the images show the current level and on even ticks
							// they are cleared, so an active wind setting blinks at 1 s on, 1 s
							// off.
							if (mySeconds % 2 > 0) {
								if (wind_btn_1_FLAG > 0 || wind_btn_2_FLAG > 0) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Levels 1, 2 and 3 of wind_btn_2_FLAG choose the
											// high, mid and low image for wind_img_1;
											// wind_btn_1_FLAG chooses the one for wind_img_2 the
											// same way.
											switch (wind_btn_2_FLAG) {
											case 1:
												wind_img_1.setImageResource(R.drawable.wind_2_high);
												break;

											case 2:
												wind_img_1.setImageResource(R.drawable.wind_2_mid);
												break;

											case 3:
												wind_img_1.setImageResource(R.drawable.wind_2_low);
												break;

											default:
												break;
											}
											switch (wind_btn_1_FLAG) {
											case 1:
												wind_img_2.setImageResource(R.drawable.wind_3_high);
												break;

											case 2:
												wind_img_2.setImageResource(R.drawable.wind_3_mid);
												break;

											case 3:
												wind_img_2.setImageResource(R.drawable.wind_3_low);
												break;

											default:
												break;
											}
										}
									});
								}
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										wind_img_1.setImageResource(0);
										wind_img_2.setImageResource(0);
									}
								});
							}
						}
						
						//---------------------------------------------
						if ((int) user_data.get(mDeviceAddress + "flag_qinang") == 1) {
							// While a qinang button is held its flag is 1 or 2, and each tick
							// swaps the value and the background, so the held button's two images
							// alternate each second.
							if (qinang_btn_1_FLAG > 0||qinang_btn_2_FLAG > 0||qinang_btn_3_FLAG > 0||qinang_btn_4_FLAG>0) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The four switches run in order, so if several buttons
										// are held the last one's image wins.
										switch (qinang_btn_1_FLAG) {
										case 1:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_3);
											qinang_btn_1_FLAG = 2;
											break;
										case 2:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_4);
											qinang_btn_1_FLAG = 1;
											break;

										default:
											break;
										}
										switch (qinang_btn_2_FLAG) {
										case 1:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_5);
											qinang_btn_2_FLAG = 2;
											break;
										case 2:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_6);
											qinang_btn_2_FLAG = 1;
											break;

										default:
											break;
										}
										switch (qinang_btn_3_FLAG) {
										case 1:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_7);
											qinang_btn_3_FLAG = 2;
											break;
										case 2:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_8);
											qinang_btn_3_FLAG = 1;
											break;

										default:
											break;
										}
										switch (qinang_btn_4_FLAG) {
										case 1:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_9);
											qinang_btn_4_FLAG = 2;
											break;
										case 2:
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_10);
											qinang_btn_4_FLAG = 1;
											break;

										default:
											break;
										}
									}
								});
							}else{
								// With no button held the background shows qinang_img's on or off
								// state.
								if (qinang_img_FLAG > 0) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											qinang_rl_up.setBackgroundResource(R.drawable.qinang_2);
										}
									});
								}else{
										runOnUiThread(new Runnable() {
  
											@Override
											public void run() {
												qinang_rl_up.setBackgroundResource(R.drawable.qinang_1);
											}
										});
								
								}
							}
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				Log.i("123--------", mySeconds + "");
				mySeconds++;

				// After 11 ticks the count restarts and any outstanding connect attempt is treated
				// as finished, which permits a retry.
				if (mySeconds > 10) {
					if (mConnecting) {
						mConnecting = false;
					} else {
						Log.e(TAG, "---------mConnecting=false;");
					}

					if (mConnected == false) {
						Log.e(TAG, "---------mConnected=false;");
					}

					mySeconds = 0;
				}

				if (mConnecting == false) {
					// A retry waits 6 ticks after mConnecting clears. With a failing device:
					// connect at tick 0, mConnecting cleared at tick 11, retry 6 ticks later, so
					// attempts come about every 17 seconds.
					if (mySeconds > 5 && mConnected == false) {
						Log.e(TAG, "---------mySeconds:" + mySeconds);
						mySeconds = 0;

						if (mConnected == false) {
							// initialize

							if (mBluetoothLeService != null && !mBluetoothLeService.initialize()) {
								Log.e(TAG, "Unable to initialize Bluetooth");
							}

							if (mBluetoothLeService != null) {
								Log.i("2:123--------", mySeconds + "");

								// Retries use the saved address rather than mDeviceAddress, so
								// they reach whichever device updateConnectionState last stored.
								String mymac = DateSheredpreference
										.getSingleKey2(
												getApplicationContext(),
												"mDeviceAddress");
								if (mymac.length() > 0) {
									final boolean result = mBluetoothLeService
											.connect(mymac);
									mConnecting = true;
									Log.d(TAG, "-----------Connect request result="
											+ result);
								}
							}
						}
					}
				}

			}
		}, 0, SCAN_PERIOD);

	}

	/**
	 * Handshake string sent alone after connecting and after each tab rebuild.
	 */
	String HAND = "a8";
	/**
	 * The byte 0x85 is matched in init_tabhost_status, where a packet longer than one byte that
	 * contains it resets all flags.
	 */
	byte ACK = (byte) 0x85;

	String currentCMD = "";
	/**
	 * Index n holds n+1 as two lower-case hex digits, e.g. strCMD[6] is "07" and strCMD[24] is
	 * "19". Each tab button sends the code equal to the received byte that init_tabhost_status
	 * maps back to that button.
	 */
	String[] strCMD = new String[] { "01", "02", "03", "04", "05",
			"06", "07", "08", "09", "0a", "0b", "0c", "0d", "0e", "0f", "10",
			"11", "12", "13", "14", "15", "16", "17", "18","19" };

	/**
	 * Wind levels: 0 is off and 1 to 3 are steps; on the wind2 tab the per-button levels go 0, 1,
	 * 3, and 3 turns off on the next press.
	 */
	int wind_btn_1_FLAG = 0;
	int wind_btn_2_FLAG = 0;
	int wind_btn_3_FLAG = 0;
	int anmo_btn_enable_FLAG = 0;
	int jiare_btn_FLAG = 0;
	/**
	 * 1 while the qinang image is on, 0 when off; the timer shows qinang_2 or qinang_1 from it.
	 */
	int qinang_img_FLAG = 0;
	/**
	 * Per-button hold state read by the timer: 0 idle, then alternating 1 and 2 while the button
	 * is down.
	 */
	int qinang_btn_1_FLAG = 0;
	int qinang_btn_2_FLAG = 0;
	int qinang_btn_3_FLAG = 0;
	int qinang_btn_4_FLAG = 0;

	/**
	 * Resets every flag and counter without touching button backgrounds. updateTabHost rebuilds
	 * the views right after calling this, but a received 0x85 leaves the old colours showing.
	 */
	public void init_flags() {
		wind_btn_1_FLAG = 0;
		wind_btn_2_FLAG = 0;
		wind_btn_3_FLAG = 0;
		anmo_btn_enable_FLAG = 0;
		jiare_btn_FLAG = 0;
		qinang_img_FLAG = 0;
		qinang_btn_1_FLAG = 0;
		qinang_btn_2_FLAG = 0;
		qinang_btn_3_FLAG = 0;
		qinang_btn_4_FLAG = 0;
		
		mySeconds = 0;
		mySeconds_wind1 = 0;
		mySeconds_wind2 = 0;
		mySeconds_jiare = 0;
		mySeconds_anmo = 0;
		mySeconds_qinang = 0;

	}

	int magnify = 10000;
	int toDegrees = 360;
	int duration = 2000;

	/**
	 * Rebuilds every tab from scratch from the current address's flags, so it can run again after
	 * a device change or a rebuild request.
	 */
	public void updateTabHost() {
		Map<String, ?> user_data = DateSheredpreference
				.getAll(getApplicationContext());
		String title_wind1 = "通风";
		String title_wind2 = "分段通风";
		String title_jiare = "加热";
		String title_anmo = "磁疗按摩";
		String title_qinang = "气囊腰托";

		int i = 0;
		init_flags();
		
		// clearAllTabs removes the old tabs before the layouts for the enabled features are
		// inflated into the content view and added in the same order.
		final TabHost mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		mTabHost.clearAllTabs();

		TabWidget mTabWidget = mTabHost.getTabWidget();

		 LayoutInflater inflater_tab1 = LayoutInflater.from(this);
		try {
			// Unboxing a missing key throws, and the catch below skips the rest of the build,
			// including tab styling. The flag reset and handshake at the end still run.
			int flag = (int) user_data.get(mDeviceAddress + "flag_wind1");
			if (flag == 1) {
				inflater_tab1.inflate(R.layout.tabhost2_wind,
						mTabHost.getTabContentView());
			}
			if ((int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
				inflater_tab1.inflate(R.layout.tabhost2_wind,
						mTabHost.getTabContentView());
			}
			if ((int) user_data.get(mDeviceAddress + "flag_jiare") == 1) {
				inflater_tab1.inflate(R.layout.tabhost2_jiare,
						mTabHost.getTabContentView());
			}
			if ((int) user_data.get(mDeviceAddress + "flag_anmo") == 1) {
				inflater_tab1.inflate(R.layout.tabhost2_anmo,
						mTabHost.getTabContentView());
			}
			if ((int) user_data.get(mDeviceAddress + "flag_qinang") == 1) {
				inflater_tab1.inflate(R.layout.tabhost2_qinang,
						mTabHost.getTabContentView());
			}

			// Views are looked up through the TabHost's last child after each addTab.
			if (flag == 1) {
				mTabHost.addTab(mTabHost.newTabSpec("tab_test01")
						.setIndicator(title_wind1)
						.setContent(R.id.email_layout_listview_tab_internal));
				final View tabView = mTabHost
						.getChildAt(mTabHost.getChildCount() - 1);

				// The wind1 and wind2 tabs assign the same fields. If both flags are set, the
				// fields end up on the wind2 tab's views, which the wind1 tab's button then recolours.
				wind_img_1 = (ImageView) tabView
						.findViewById(R.id.wind_img_1);
				wind_img_2=(ImageView)tabView.findViewById(R.id.wind_img_2);
				
				wind_btn_1 = (Button) tabView.findViewById(R.id.wind_btn_1);
				wind_btn_2 = (Button) tabView.findViewById(R.id.wind_btn_2);
				wind_btn_3 = (Button) tabView.findViewById(R.id.wind_btn_3);			
				// This tab holds the first wind layout; freeing its id lets the wind2 tab find the second.
				tabView.findViewById(R.id.email_layout_listview_tab_internal).setId(View.NO_ID);
				
				// A fresh tab starts with blank wind images and black buttons, matching the flags
				// that init_flags just zeroed.
				wind_img_1.setImageResource(0);
				wind_img_2.setImageResource(0);
				
				wind_btn_1.setBackgroundResource(R.drawable.btn_black);
				wind_btn_2.setBackgroundResource(R.drawable.btn_black);
				wind_btn_3.setBackgroundResource(R.drawable.btn_black);
			
				wind_btn_1.setOnTouchListener(listenerTouch);
				wind_btn_2.setOnTouchListener(listenerTouch);
				wind_btn_3.setOnTouchListener(listenerTouch);
			
				// Only wind_btn_3 stays visible on this tab, and it steps all three levels
				// together.
				wind_btn_1.setVisibility(View.GONE);
				wind_btn_2.setVisibility(View.GONE);
			
				
				// Each press moves all three flags together through 0, 1, 2, 3 and back to 0,
				// sending "07", "08", "09" and then "01" to turn off. Afterwards
				// set_reset_Wind_Jiare turns jiare off.
				wind_btn_3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						switch (wind_btn_3_FLAG) {
						case 0:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_2_FLAG++;
								wind_btn_3_FLAG++;
								wind_btn_3.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[6]);
							}
							break;
						case 1:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_2_FLAG++;
								wind_btn_3_FLAG++;
								wind_btn_3.setBackgroundResource(R.drawable.btn_orange);

								sendCMDHAND(strCMD[7]);
						
							}
						
							break;
						case 2:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_2_FLAG++;
								wind_btn_3_FLAG++;
								wind_btn_3.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[8]);
							}
							break;
						case 3:
							if (mConnected) {
								wind_btn_1_FLAG =0;
								wind_btn_2_FLAG =0;
								wind_btn_3_FLAG = 0;
								wind_btn_3.setBackgroundResource(R.drawable.btn_black);
								sendCMDHAND(strCMD[0]);
							
							}
							break;
						default:
							break;
						}
						// Runs even when not connected, but set_reset_Wind_Jiare itself checks
						// mConnected before changing anything.
						set_reset_Wind_Jiare(true, false, false);
					}
				});
				 
			}
			// Both the wind1 and wind2 tabs name their content by the same id; the lookup below
			// finds the second layout because the wind1 block freed the first one's id.
			if ((int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
				mTabHost.addTab(mTabHost.newTabSpec("tab_test01")
						.setIndicator(title_wind2)
						.setContent(R.id.email_layout_listview_tab_internal));
				final View tabView = mTabHost.getTabContentView()
						.findViewById(R.id.email_layout_listview_tab_internal);

				wind_img_1 = (ImageView) tabView
						.findViewById(R.id.wind_img_1);
				wind_img_2=(ImageView)tabView.findViewById(R.id.wind_img_2);
				
				wind_btn_1 = (Button) tabView.findViewById(R.id.wind_btn_1);
				wind_btn_2 = (Button) tabView.findViewById(R.id.wind_btn_2);
				wind_btn_3 = (Button) tabView.findViewById(R.id.wind_btn_3);

				wind_img_1.setImageResource(0);
				wind_img_2.setImageResource(0);

				wind_btn_1.setBackgroundResource(R.drawable.btn_black);
				wind_btn_2.setBackgroundResource(R.drawable.btn_black);
				wind_btn_3.setBackgroundResource(R.drawable.btn_black);
				
				wind_btn_1.setOnTouchListener(listenerTouch);
				wind_btn_2.setOnTouchListener(listenerTouch);
				wind_btn_3.setOnTouchListener(listenerTouch);
				// When both side levels match, the press acts on that shared level. From 0 all go
				// to 1 and "07" is sent; from 1 all jump to 3 and "09" is sent; from 3 all go to 0
				// and "01" is sent.
				wind_btn_3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(wind_btn_1_FLAG==wind_btn_2_FLAG){
							wind_btn_3_FLAG = wind_btn_1_FLAG;
						switch (wind_btn_3_FLAG) {
						case 0:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_1.setBackgroundResource(R.drawable.btn_orange);
								wind_btn_2_FLAG++;
								wind_btn_2.setBackgroundResource(R.drawable.btn_orange);
								wind_btn_3_FLAG++;
								wind_btn_3.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[6]);
							}
							break;
						case 1:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_1_FLAG++;
								wind_btn_1.setBackgroundResource(R.drawable.btn_orange);
								wind_btn_2_FLAG++;
								wind_btn_2_FLAG++;
								wind_btn_2.setBackgroundResource(R.drawable.btn_orange);
								wind_btn_3_FLAG++;
								wind_btn_3_FLAG++;
								wind_btn_3.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[8]);
							}
							break;
						case 3:
							if (mConnected) {
								wind_btn_1_FLAG =0;
								wind_btn_1.setBackgroundResource(R.drawable.btn_black);
								wind_btn_2_FLAG =0;
								wind_btn_2.setBackgroundResource(R.drawable.btn_black);
								wind_btn_3_FLAG = 0;
								wind_btn_3.setBackgroundResource(R.drawable.btn_black);
								sendCMDHAND(strCMD[0]);
							}
							break;
						default:
							break;
						}
					} else {
						// Unequal levels click the side that lags behind, unless that side is off,
						// in which case the other side is clicked. For example, at levels 3 and 1,
						// button 2 is clicked, goes to 3 and sends "0d"; the sides are then equal
						// at 3, and the next press turns all off.
						if (wind_btn_1_FLAG > wind_btn_2_FLAG) {
							if (wind_btn_2_FLAG == 0) {
								wind_btn_1.performClick();
							} else {
								wind_btn_2.performClick();
							}
						} else {
							if (wind_btn_1_FLAG == 0) {
								wind_btn_2.performClick();
							} else {
								wind_btn_1.performClick();
							}
						}
						// When both sides have reached 0, all three are set to 3 and the button
						// clicks itself, which takes the case-3 branch and sends "01". With levels
						// 3 and 0, for example, button 1 sends "02" first, then this sends "01".
						if (wind_btn_1_FLAG == wind_btn_2_FLAG
								&& wind_btn_1_FLAG == 0) {
							wind_btn_1_FLAG = 3;
							wind_btn_2_FLAG = 3;
							wind_btn_3_FLAG = 3;
							wind_btn_3.performClick();
						}
					}
					set_reset_Wind_Jiare(false, true, false);
				}
				});
				
				// Right side only: 0 to 1 sends "0c", 1 jumps to 3 and sends "0d", 3 returns to 0
				// and sends "03". wind_btn_3 goes black once both sides are off.
				wind_btn_2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						switch (wind_btn_2_FLAG) {
						case 0:
							if (mConnected) {
							wind_btn_2_FLAG++;
							wind_btn_2.setBackgroundResource(R.drawable.btn_orange);
							sendCMDHAND(strCMD[11]);
							}
							break;
						case 1:
							if (mConnected) {
								wind_btn_2_FLAG++;
								wind_btn_2_FLAG++;
								wind_btn_2.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[12]);
							}
							break;
						case 3:
							if (mConnected) {
							    wind_btn_2_FLAG = 0;
							    wind_btn_2.setBackgroundResource(R.drawable.btn_black);
							if(wind_btn_1_FLAG ==0&&wind_btn_2_FLAG == 0){
								wind_btn_3_FLAG = 0;
								wind_btn_3.setBackgroundResource(R.drawable.btn_black);
								
							}
								sendCMDHAND(strCMD[2]);
							}
							break;
						default:
							break;
						}
						set_reset_Wind_Jiare(false, true, false);
					}
				});

				// Left side only: 0 to 1 sends "0a", 1 jumps to 3 and sends "0b", 3 returns to 0
				// and sends "02". wind_btn_3 goes black once both sides are off.
				wind_btn_1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						switch (wind_btn_1_FLAG) {
						case 0:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_1.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[9]);
						}
							break;
						case 1:
							if (mConnected) {
								wind_btn_1_FLAG++;
								wind_btn_1_FLAG++;
								wind_btn_1.setBackgroundResource(R.drawable.btn_orange);
								sendCMDHAND(strCMD[10]);
							}
							break;
						case 3:
							if (mConnected) {
								wind_btn_1_FLAG = 0;
								wind_btn_1.setBackgroundResource(R.drawable.btn_black);
								if(wind_btn_1_FLAG ==0&&wind_btn_2_FLAG == 0){
									wind_btn_3_FLAG = 0;
									wind_btn_3.setBackgroundResource(R.drawable.btn_black);
								}
								sendCMDHAND(strCMD[1]);
 							}
							break;
						default:
							break;
						}
						set_reset_Wind_Jiare(false, true, false);
					}
				});
			
			}

			
			// jiare buttons 3, 2 and 1 set jiare_btn_FLAG to 1, 2 and 3 with the high, mid and low
			// images, sending "0e", "0f" and "10"; button 4 turns jiare off and sends "04".
			if ((int) user_data.get(mDeviceAddress + "flag_jiare") == 1) {
				mTabHost.addTab(mTabHost.newTabSpec("tab_test03")
						.setIndicator(title_jiare)
						.setContent(R.id.email_layout_jiare));
				final View tabView = mTabHost
						.getChildAt(mTabHost.getChildCount() - 1);

				jiare_rl_up=(RelativeLayout)tabView.findViewById(R.id.jiare_rl_up);
				jiare_img = (ImageView) tabView.findViewById(R.id.jiare_img);

				jiare_btn_1 = (Button) tabView.findViewById(R.id.jiare_btn_1);
				jiare_btn_2 = (Button) tabView.findViewById(R.id.jiare_btn_2);
				jiare_btn_3 = (Button) tabView.findViewById(R.id.jiare_btn_3);
				jiare_btn_4 = (Button) tabView.findViewById(R.id.jiare_btn_4);

				jiare_btn_1.setOnTouchListener(listenerTouch);
				jiare_btn_2.setOnTouchListener(listenerTouch);
				jiare_btn_3.setOnTouchListener(listenerTouch);
				jiare_btn_4.setOnTouchListener(listenerTouch);
				
				

				// After any jiare press, set_reset_Wind_Jiare turns the wind controls off and
				// sends "01". This happens even for the off button, so wind and jiare are never
				// left on together.
				jiare_btn_4.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
 
						if (mConnected) {
							jiare_btn_FLAG = 0;
							
							jiare_rl_up.setBackgroundResource(R.drawable.jiare_bg_off);
							jiare_img.setImageResource(R.drawable.jiare_off);

							jiare_btn_1.setBackgroundResource(R.drawable.btn_black);
							jiare_btn_2.setBackgroundResource(R.drawable.btn_black);
							jiare_btn_3.setBackgroundResource(R.drawable.btn_black);
							sendCMDHAND(strCMD[3]);

						}

						set_reset_Wind_Jiare(false, false, true);
						
					}
				});

				// Only the pressed level's button turns orange; the other two are set black, so
				// exactly one level shows lit.
				jiare_btn_3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (mConnected) {
							jiare_btn_FLAG = 1;
							jiare_rl_up.setBackgroundResource(R.drawable.jiare_bg_on);
							jiare_img.setImageResource(R.drawable.jiare_high);

							jiare_btn_1.setBackgroundResource(R.drawable.btn_black);
							jiare_btn_2.setBackgroundResource(R.drawable.btn_black);
							jiare_btn_3.setBackgroundResource(R.drawable.btn_orange);
							sendCMDHAND(strCMD[13]);
						}

						set_reset_Wind_Jiare(false, false, true);

					}
				});
				
				jiare_btn_2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (mConnected) {
							jiare_btn_FLAG = 2;
							
							jiare_rl_up.setBackgroundResource(R.drawable.jiare_bg_on);
							jiare_img.setImageResource(R.drawable.jiare_mid);

							jiare_btn_1.setBackgroundResource(R.drawable.btn_black);
							jiare_btn_2.setBackgroundResource(R.drawable.btn_orange);
							jiare_btn_3.setBackgroundResource(R.drawable.btn_black);
							sendCMDHAND(strCMD[14]);
						}

						set_reset_Wind_Jiare(false, false, true);
					}
				});

				jiare_btn_1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (mConnected) {
							jiare_btn_FLAG = 3;
							
							jiare_rl_up.setBackgroundResource(R.drawable.jiare_bg_on);
							jiare_img.setImageResource(R.drawable.jiare_low);

							jiare_btn_1.setBackgroundResource(R.drawable.btn_orange);
							jiare_btn_2.setBackgroundResource(R.drawable.btn_black);
							jiare_btn_3.setBackgroundResource(R.drawable.btn_black);

							sendCMDHAND(strCMD[15]);
						}

						set_reset_Wind_Jiare(false, false, true);
					}
				});

			}
			
			// anmo buttons 1 to 3 choose one of three backgrounds and send "11", "12" and "13";
			// button 4 clears them and sends "05". These buttons do not touch wind or jiare.
			if ((int) user_data.get(mDeviceAddress + "flag_anmo") == 1) {
			mTabHost.addTab(mTabHost.newTabSpec("tab_test04")
					.setIndicator(title_anmo)
					.setContent(R.id.email_layout_anmo));
			final View tabView = mTabHost
					.getChildAt(mTabHost.getChildCount() - 1);

			anmo_rl_up=(RelativeLayout)tabView.findViewById(R.id.anmo_rl_up);
			anmo_btn_1 = (Button) tabView.findViewById(R.id.anmo_btn_1);
			anmo_btn_2 = (Button) tabView.findViewById(R.id.anmo_btn_2);
			anmo_btn_3 = (Button) tabView.findViewById(R.id.anmo_btn_3);
			anmo_btn_4 = (Button) tabView.findViewById(R.id.anmo_btn_4);

			anmo_btn_1.setOnTouchListener(listenerTouch);
			anmo_btn_2.setOnTouchListener(listenerTouch);
			anmo_btn_3.setOnTouchListener(listenerTouch);
			anmo_btn_4.setOnTouchListener(listenerTouch);
	 		
			// Sets the mode flag, switches the background and lights only this button before the
			// command goes out.
			anmo_btn_1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mConnected) {
						anmo_btn_enable_FLAG = 1;
				 
						anmo_rl_up.setBackgroundResource(R.drawable.anmo_bg_1);
						anmo_btn_1.setBackgroundResource(R.drawable.btn_orange);
						anmo_btn_2.setBackgroundResource(R.drawable.btn_black);
						anmo_btn_3.setBackgroundResource(R.drawable.btn_black);
				 
			
						sendCMDHAND(strCMD[16]);
					}
				}
			});
			anmo_btn_2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mConnected) {
						anmo_btn_enable_FLAG = 2;
						
						anmo_rl_up.setBackgroundResource(R.drawable.anmo_bg_2);
						anmo_btn_1.setBackgroundResource(R.drawable.btn_black);
						anmo_btn_2.setBackgroundResource(R.drawable.btn_orange);
						anmo_btn_3.setBackgroundResource(R.drawable.btn_black);
						
						 
						sendCMDHAND(strCMD[17]);
					}
			 
				}
			});
			anmo_btn_3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mConnected) {
						anmo_btn_enable_FLAG = 3;
						
						anmo_rl_up.setBackgroundResource(R.drawable.anmo_bg_3);
						anmo_btn_1.setBackgroundResource(R.drawable.btn_black);
						anmo_btn_2.setBackgroundResource(R.drawable.btn_black);
						anmo_btn_3.setBackgroundResource(R.drawable.btn_orange);
						 
						sendCMDHAND(strCMD[18]);
					}
				}
			});
			// The off button is not itself recoloured, because it only resets buttons 1 to 3.
			anmo_btn_4.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mConnected) {
						anmo_btn_enable_FLAG = 0;
						anmo_rl_up.setBackgroundResource(R.drawable.anmo_bg_off);
						
						anmo_btn_1.setBackgroundResource(R.drawable.btn_black);
						anmo_btn_2.setBackgroundResource(R.drawable.btn_black);
						anmo_btn_3.setBackgroundResource(R.drawable.btn_black);
						
						sendCMDHAND(strCMD[4]);
					}
				}
			});
			
			

		} 

			
			// Besides the image toggle, each of the four qinang buttons acts only while held,
			// through its own touch listener.
			if ((int) user_data.get(mDeviceAddress + "flag_qinang") == 1) {
			mTabHost.addTab(mTabHost.newTabSpec("tab_test05")
					.setIndicator(title_qinang)
					.setContent(R.id.email_layout_qinang));
			final View tabView = mTabHost
					.getChildAt(mTabHost.getChildCount() - 1);

			qinang_rl_up = (RelativeLayout) tabView
					.findViewById(R.id.qinang_rl_up);
			qinang_img = (ImageView) tabView
					.findViewById(R.id.qinang_img);
			qinang_btn_1 = (Button) tabView.findViewById(R.id.qinang_btn_1);
			qinang_btn_2 = (Button) tabView.findViewById(R.id.qinang_btn_2);
			qinang_btn_3 = (Button) tabView.findViewById(R.id.qinang_btn_3);
			qinang_btn_4 = (Button) tabView.findViewById(R.id.qinang_btn_4);

			qinang_btn_1.setOnTouchListener(listenerTouch);
			qinang_btn_2.setOnTouchListener(listenerTouch);
			qinang_btn_3.setOnTouchListener(listenerTouch);
			qinang_btn_4.setOnTouchListener(listenerTouch);
			
			// Toggles the image state: off to on sends "14", on to off sends "06". The timer's
			// idle branch keeps the background matching qinang_img_FLAG.
			qinang_img.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					switch (qinang_img_FLAG) {
					case 0:
						if (mConnected) {
							qinang_img_FLAG++;
							qinang_rl_up.setBackgroundResource(R.drawable.qinang_2);
							sendCMDHAND(strCMD[19]);
						}
						break;
					case 1:
						if (mConnected) {
							qinang_img_FLAG = 0;
							qinang_rl_up.setBackgroundResource(R.drawable.qinang_1);
							sendCMDHAND(strCMD[5]);
						}
						break;

					default:
						break;
					}
				}
			});

			// This replaces the listenerTouch set above, because a view keeps one touch listener,
			// so the alpha change is repeated here. Pressing buttons 1 to 4 sends "15" to "18",
			// and release or a cancelled press sends "19". Returning false leaves the event to the
			// button's own handling.
			qinang_btn_1.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// 改变透明全
						view.setAlpha(0.5f);
						if (mConnected) {
							qinang_btn_1_FLAG = 1;
						}
						qinang_img_FLAG = 0;
						sendCMDHAND(strCMD[20]);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						view.setAlpha(1.0f);
						if (mConnected) {
							qinang_btn_1_FLAG = 0;
						}
						sendCMDHAND(strCMD[24]);
					}
					return false;
				}
			});
			
			// Same scheme as button 1 with its own hold flag: pressing sends "16" and release
			// sends "19". Setting qinang_img_FLAG to 0 means the idle background after release is
			// qinang_1.
			qinang_btn_2.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// 改变透明全
						view.setAlpha(0.5f);
						if (mConnected) {
							qinang_btn_2_FLAG = 1;
						}
						qinang_img_FLAG =0;
						sendCMDHAND(strCMD[21]);
						
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						view.setAlpha(1.0f);
						if (mConnected) {
							qinang_btn_2_FLAG = 0;
						}
						sendCMDHAND(strCMD[24]);
					}
					return false;
				}
			});
			
			// Same scheme with qinang_btn_3_FLAG; pressing sends "17".
			qinang_btn_3.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// 改变透明全
						view.setAlpha(0.5f);
						if (mConnected) {
							qinang_btn_3_FLAG = 1;
						}
						qinang_img_FLAG = 0;
						sendCMDHAND(strCMD[22]);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						view.setAlpha(1.0f);
						if (mConnected) {
							qinang_btn_3_FLAG = 0;
						}
						
						sendCMDHAND(strCMD[24]);
					}
					return false;
				}
			});
			
			// Same scheme with qinang_btn_4_FLAG; pressing sends "18".
			qinang_btn_4.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// 改变透明全
						view.setAlpha(0.5f);
						if (mConnected) {
							qinang_btn_4_FLAG = 1;
						}
						qinang_img_FLAG = 0;
						
						sendCMDHAND(strCMD[23]);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						view.setAlpha(1.0f);
						if (mConnected) {
							qinang_btn_4_FLAG = 0;
						}
						sendCMDHAND(strCMD[24]);
					}
					return false;
				}
			});
			
			
		}

		// Restyles every tab title: 18 sp text centred in its indicator instead of aligned to the
		// bottom.
		i = 0;
		while (i < mTabWidget.getChildCount()) {
			TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(
					android.R.id.title);

			tv.setTextSize(18);
			// The cast assumes the title sits in a RelativeLayout; any other parameter type throws
			// and the catch below ends the styling.
			LayoutParams params = (LayoutParams) tv.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			i++;
		}

		// Selects the first tab and colours the titles; the listener recolours them on every tab
		// change.
		mTabHost.setCurrentTab(0); // 设置默认启动的标签
		updateTabBackground(mTabHost);

		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updateTabBackground(mTabHost);
			}
		});

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Clears the rebuild request that onResume checks, even if the build above failed part
		// way.
		DateSheredpreference.saveSingleKey(getApplicationContext(),
				"flag_update_tabhost", 0);

		// Re-sends the handshake after every rebuild; sendCMD drops it while not connected.
		sendCMDHAND(HAND);
	}

	/**
	 * True only while init_tabhost_status replays received bytes; sendCMDHAND sends nothing in
	 * that time.
	 */
	boolean is_update_status=false;
	/**
	 * Keeps wind and jiare exclusive. A wind press turns jiare off and sends "04"; a jiare press
	 * turns all wind levels off and sends "01". Each reset needs its feature's flag to be 1 and
	 * the link to be up.
	 */
	private void set_reset_Wind_Jiare(boolean Wind1, boolean Wind2, boolean jiare) {
		Map<String, ?> user_data = DateSheredpreference
				.getAll(getApplicationContext());
		int flag = 0;
		// The jiare views exist whenever flag_jiare is 1, because updateTabHost built that tab
		// from the same flag.
		if (Wind1 == true || Wind2 == true) {
			flag = (int) user_data.get(mDeviceAddress + "flag_jiare");
			if (flag == 1) {
				if (mConnected) {
					jiare_btn_FLAG = 0;
					jiare_rl_up.setBackgroundResource(R.drawable.jiare_bg_off);
					jiare_img.setImageResource(R.drawable.jiare_off);

					jiare_btn_1.setBackgroundResource(R.drawable.btn_black);
					jiare_btn_2.setBackgroundResource(R.drawable.btn_black);
					jiare_btn_3.setBackgroundResource(R.drawable.btn_black);
					sendCMDHAND(strCMD[3]);
				}
			}
		}

		// The wind view fields point at whichever wind tab was built last.
		if (jiare == true) {
			flag = (int) user_data.get(mDeviceAddress + "flag_wind1");
			if (flag == 1 || (int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
				if (mConnected) {
					wind_btn_1_FLAG = 0;
					wind_btn_1.setBackgroundResource(R.drawable.btn_black);
					
					wind_btn_2_FLAG  = 0;
					wind_btn_2.setBackgroundResource(R.drawable.btn_black);
					
					wind_btn_3_FLAG = 0;
					wind_btn_3.setBackgroundResource(R.drawable.btn_black);
					sendCMDHAND(strCMD[0]);
				}
			}
		}
	}

	/**
	 * Replays each received byte onto the tabs as if the matching button were pressed. Because
	 * is_update_status is true, the clicks update flags and images but send nothing. The flag is
	 * set false again after any exception, since the catch comes before that line.
	 */
	private void init_tabhost_status(byte[] rxData) {
		is_update_status=true;
		try {
				
				Map<String, ?> user_data = DateSheredpreference
						.getAll(getApplicationContext());
				int flag = 0;
				Log.e(TAG, "rx--------:"
						+ mBluetoothLeService
								.bytesToHexString1(rxData));
				
				// Every byte of the packet is handled in order, so {0x85, 0x0E} first resets the
				// flags and then selects jiare high.
				for (int i = 0; i < rxData.length; i++) {
					// Masking with 0xff makes each byte unsigned in 0..255, so 0x85 can match the
					// case below.
					switch (rxData[i] & 0xff) {
					// Codes 1 to 3 turn wind off: all levels are forced to 3 and wind_btn_3 is
					// clicked, which takes the turn-off branch on either wind tab.
					case 1:
					case 2:
					case 3:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind1");
						if (flag == 1 || (int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
							wind_btn_1_FLAG = 3;
							wind_btn_2_FLAG = 3;
							wind_btn_3_FLAG = 3;
							wind_btn_3.performClick();
							
						}
						break;
					// Codes 4, 5, 6 and 20 set the jiare, anmo or qinang visuals directly instead
					// of clicking a button.
					case 4:
						flag = (int) user_data.get(mDeviceAddress + "flag_jiare");
						
						if (flag == 1) {
							if (mConnected) {
								jiare_btn_FLAG = 0;
								jiare_rl_up
										.setBackgroundResource(R.drawable.jiare_bg_off);
								jiare_img
										.setImageResource(R.drawable.jiare_off);

								jiare_btn_1
										.setBackgroundResource(R.drawable.btn_black);
								jiare_btn_2
										.setBackgroundResource(R.drawable.btn_black);
								jiare_btn_3
										.setBackgroundResource(R.drawable.btn_black);
							}
						}
						
						
						break;
					case 5:
						
						flag = (int) user_data.get(mDeviceAddress + "flag_anmo");
						
						if (flag == 1) {
							if (mConnected) {
								anmo_btn_enable_FLAG = 0;
								anmo_rl_up.setBackgroundResource(R.drawable.anmo_bg_off);
								anmo_btn_1.setBackgroundResource(R.drawable.btn_black);
								anmo_btn_2.setBackgroundResource(R.drawable.btn_black);
								anmo_btn_3.setBackgroundResource(R.drawable.btn_black);
							}
						}
						break;
					case 6:
						flag = (int) user_data.get(mDeviceAddress + "flag_qinang");
						
						if (flag == 1) {
							if (mConnected) {
								qinang_img_FLAG=0;
								qinang_rl_up.setBackgroundResource(R.drawable.qinang_1);
							}
						}
						break;
					// Codes 7, 8 and 9 click wind_btn_3 once, twice and three times. Starting from
					// off on the wind1 tab, code 8 leaves level 2, and each click also turns jiare
					// off locally.
					case 7:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind1");
						if (flag == 1 || (int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
							wind_btn_3.performClick();
						}
						
						break;
					// Two clicks from level 0 reach level 2 on the wind1 tab, matching the command
					// "08" that a second press there sends.
					case 8:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind1");
						if (flag == 1 || (int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
							wind_btn_3.performClick();
							wind_btn_3.performClick();
						}
						
						break;
					// Three clicks from level 0 reach level 3 on the wind1 tab.
					case 9:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind1");
						
						if (flag == 1 || (int) user_data.get(mDeviceAddress + "flag_wind2") == 1) {
							wind_btn_3.performClick();
							wind_btn_3.performClick();
							wind_btn_3.performClick();
						}						
						
						break;
					// Codes 10 and 11 click the wind2 tab's left button once or twice, reaching
					// level 1 or level 3 from off; codes 12 and 13 do the same for the right
					// button.
					case 10:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind2");
						
						if (flag == 1) {
							wind_btn_1.performClick();	
						}
						
						break;
					// Two clicks take the left side from 0 to 1 and then to 3, which is the state
					// a "0b" command leaves.
					case 11:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind2");
						if(flag==1){
							wind_btn_1.performClick();
						wind_btn_1.performClick();
						}
						
						break;
					case 12:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind2");
						if(flag==1){
							wind_btn_2.performClick();
						}
						
						break;
					case 13:
						flag = (int) user_data.get(mDeviceAddress + "flag_wind2");
						if(flag==1){
							wind_btn_2.performClick();
						wind_btn_2.performClick();
						}
						
						break;
					// Codes 14, 15 and 16 replay jiare buttons 3, 2 and 1, i.e. high, mid and low.
					case 14:
						
						flag = (int) user_data.get(mDeviceAddress + "flag_jiare");
						
						if (flag == 1) {
							jiare_btn_3.performClick();
						}
						
						break;
					case 15:
					
						flag = (int) user_data.get(mDeviceAddress + "flag_jiare");
						
						if (flag == 1) {
							jiare_btn_2.performClick();
						}
						
						break;
					case 16:
						
						flag = (int) user_data.get(mDeviceAddress + "flag_jiare");
						
						if (flag == 1) {
							jiare_btn_1.performClick();
						}
						
						break;
					// Codes 17 to 19 replay anmo buttons 1 to 3.
					case 17:
						flag = (int) user_data.get(mDeviceAddress + "flag_anmo");
						
						if (flag == 1) {
							anmo_btn_1.performClick();
						}
						
						break;
					case 18:
					
						flag = (int) user_data.get(mDeviceAddress + "flag_anmo");
						
						if (flag == 1) {
							anmo_btn_2.performClick();
						}
						
						break;
					case 19:
					
						flag = (int) user_data.get(mDeviceAddress + "flag_anmo");
						
						if (flag == 1) {
							anmo_btn_3.performClick();
						}
						
						break;
					// Code 20 shows the qinang image as on without clicking it, so its flag
					// changes without a toggle.
					case 20:
						flag = (int) user_data.get(mDeviceAddress + "flag_qinang");
						
						if (flag == 1) {
							if (mConnected) {
								qinang_img_FLAG = 1;
								qinang_rl_up.setBackgroundResource(R.drawable.qinang_2);
							}
						}
						
						break;

					// A lone 0x85 byte is ignored; it resets flags only as part of a longer
					// packet.
					case 0x85:
						if (rxData.length > 1) {
							init_flags();
						}
						break;
					default:
						break;

					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		is_update_status=false;
		
	}

	/**
	 * Both branches clear the background; only the title colour marks the selected tab, white for
	 * it and grey for the rest.
	 */
	private void updateTabBackground(TabHost tabHost) {

		int i = 0;
		while (i < tabHost.getTabWidget().getChildCount()) {

			final View tabView = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabView.findViewById(android.R.id.title);
			if (tabHost.getCurrentTab() == i) { // 选中
				tabView.setBackgroundColor(Color.TRANSPARENT);
				tv.setTextColor(getResources().getColor(R.color.white));
			} else { // 不选中
				tabView.setBackgroundColor(Color.TRANSPARENT);
				tv.setTextColor(getResources().getColor(R.color.grey));
			}
			i++;
		}
	}

	/**
	 * Handles the device picked in DeviceScanActivity: the old link is closed, defaults are made
	 * for a new address, and after a one second pause on the UI thread the new device is connected
	 * and the tabs rebuilt.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult#requestCode:" + requestCode
				+ "#resultCode:" + resultCode);
		switch (requestCode) {
		// 当从DeviceScanActivity返回时
		case 1:
			// A cancelled scan or a missing intent leaves the current device and link as they
			// were.
			if (Activity.RESULT_OK == resultCode && null != data) {
				// 获取扫描结果
				mDeviceName = data.getStringExtra(EXTRAS_DEVICE_NAME);
				mDeviceAddress = data.getStringExtra(EXTRAS_DEVICE_ADDRESS);
				Log.v(TAG, "onActivityResult # mDeviceName : " + mDeviceName
						+ " # mDeviceAddress" + mDeviceAddress);
			
				mConnecting = true;
				mConnected = false;
				connect_status_bit = false;
				// With no bound service only the fields change; the old link is not closed and no
				// connect is made here.
				if (mBluetoothLeService != null) {
					mBluetoothLeService.close();

					Map<String, ?> user_data = DateSheredpreference
							.getAll(getApplicationContext());
					// A first-time address needs its flag keys before updateTabHost reads them.
					if (user_data.containsKey(mDeviceAddress + "flag_wind1") == false) {
						DateSheredpreference.initUserInfo(
								getApplicationContext(), mDeviceAddress);
					}

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.e(TAG, "-----------Connect request result=" + result);
					// The tabs are rebuilt for the new address at once; the controls work only
					// after displayGattServices reports the new link.
					updateTabHost();
				}

			}
			break;
		default:
			Log.e(TAG, "wrong request code");
			break;
		}
	}

	/**
	 * Back sends the task to the background instead of finishing, so the activity, the service
	 * binding and the timer stay alive.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 非activity返回
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
