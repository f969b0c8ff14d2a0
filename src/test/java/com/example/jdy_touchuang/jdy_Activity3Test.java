/*
 * Robolectric tests that drive the activity through helpers inherited from Screen and a Module
 * that records every write, notification and connection state. Each test launches or connects,
 * acts on views or pushes notifications through the module, then compares the recorded writes,
 * shown as hex or text, with the views. Lists of writes keep their order, so most tests clear the
 * recorded writes after connecting; this keeps the handshake out of the check. idle() drains
 * pending main-looper work before a received notification is checked.
 */
package com.example.jdy_touchuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * launch, connect, view, text, tabs, hex, texts, drawn, idle, activity, controller, app and MAC
 * all come from Screen, since this class neither declares nor imports them.
 */
public class jdy_Activity3Test extends Screen {

	@Test
	public void startOpensWithTheDefaultTabs() {
		// Launching without connecting leaves the address empty and the state disconnected.
		launch();
		assertEquals("透传", activity.getTitle().toString());
		assertEquals("", text(R.id.device_address));
		assertEquals(activity.getString(R.string.disconnected), text(R.id.connection_state));
		assertEquals(Arrays.asList("通风", "加热", "磁疗按摩", "气囊腰托"), tabs());
	}

	@Test
	public void startConnectsToTheStoredDevice() {
		// The boolean decides whether the module exposes both characteristics; false gives only
		// DATA, as the next tests show.
		Module module = connect(true);
		assertEquals(MAC, text(R.id.device_address));
		assertEquals(1, shadowOf(module.device).getBluetoothGatts().size());
		assertEquals(activity.getString(R.string.connected), text(R.id.connection_state));
	}

	@Test
	public void connectWithBothCharacteristicsSendsHandshakeAndPassword() {
		Module module = connect(true);
		assertEquals(Arrays.asList(Module.DATA, Module.FUNCTION), module.notifying);
		// The two function writes must come in this order, and only after them does the data side
		// see its single handshake byte.
		assertEquals(Arrays.asList("e7 f6", "e7 fa 31 32 33 34 35 36"), hex(module.functionWrites));
		assertEquals(Arrays.asList("a8"), texts(module.dataWrites));
	}

	@Test
	public void connectWithOnlyTheDataCharacteristicEnablesOneNotification() {
		Module module = connect(false);
		assertEquals(activity.getString(R.string.connected), text(R.id.connection_state));
		assertEquals(Arrays.asList(Module.DATA), module.notifying);
		assertEquals(Collections.emptyList(), module.functionWrites);
	}

	@Test
	public void disconnectShowsDisconnectedAndConnectsAgain() {
		Module module = connect(true);
		shadowOf(module.gatt).notifyDisconnection(MAC);
		String disconnected = activity.getString(R.string.disconnected);
		// The disconnected state shows up only after queued main-looper tasks run, so at most five
		// tasks are run one by one; the bound makes the test fail instead of hang.
		for (int i = 0; i < 5 && !disconnected.equals(text(R.id.connection_state)); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(disconnected, text(R.id.connection_state));
		idle();
		// These are the standard Bluetooth profile values: 2 for connected, 0 for disconnected and
		// 2 again after the automatic reconnect.
		assertEquals(Arrays.asList(2, 0, 2), module.states);
		assertEquals(activity.getString(R.string.connected), text(R.id.connection_state));
	}

	@Test
	public void sendWritesTextOrHexInPacketsAndCountsBytes() {
		Module module = connect(true);
		click(R.id.clear_button);
		// This drops the handshake write so only the send is compared.
		module.dataWrites.clear();
		EditText tx_text = view(R.id.tx_text);
		tx_text.setText(" hello ");
		click(R.id.tx_button);
		// Surrounding spaces are trimmed, so five bytes go out and the counter reads 5.
		assertEquals(Arrays.asList("hello"), texts(module.dataWrites));
		assertEquals("发送数据：5", text(R.id.tx));

		((CheckBox) view(R.id.checkBox1)).setChecked(false);
		module.dataWrites.clear();
		tx_text.setText("01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f 10 11 12 13 14 FF");
		click(R.id.tx_button);
		// In hex mode the 21 bytes go out as one 20-byte packet plus one, and the counter becomes
		// 5 + 21 = 26.
		assertEquals(Arrays.asList("01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f 10 11 12 13 14", "ff"),
				hex(module.dataWrites));
		assertEquals("发送数据：26", text(R.id.tx));

		module.dataWrites.clear();
		tx_text.setText("123");
		click(R.id.tx_button);
		// An input of three hex digits writes nothing and leaves the counter at 26.
		assertEquals(Collections.emptyList(), module.dataWrites);
		assertEquals("发送数据：26", text(R.id.tx));
	}

	@Test
	public void receiveShowsHexOrTextAndCountsUntilCleared() {
		Module module = connect(true);
		module.notifyData(0x31, 0xab);
		idle();
		// In hex mode each received byte is appended as a space and two uppercase digits, and the
		// count shows 2 bytes.
		assertEquals(" 31 AB", text(R.id.rx_data_id_1));
		assertEquals("2", text(R.id.data_value));

		((CheckBox) view(R.id.checkBox5)).setChecked(false);
		module.notifyData('h', 'i');
		idle();
		// In text mode the raw characters are appended, and the count keeps growing from 2 to 4.
		assertEquals(" 31 ABhi", text(R.id.rx_data_id_1));
		assertEquals("4", text(R.id.data_value));

		// One click clears the received text, the receive count and the send counter.
		click(R.id.clear_button);
		assertEquals("", text(R.id.rx_data_id_1));
		assertEquals("0", text(R.id.data_value));
		assertEquals("发送数据：0", text(R.id.tx));
	}

	@Test
	public void keysWriteTheirStateAndFollowTheModule() {
		Module module = connect(true);
		click(R.id.toggleButton1);
		// Index 2 skips the two handshake writes.
		assertEquals("e7 f1 01", hex(module.functionWrites).get(2));

		// A function notification that starts with 0xf6 sets the four toggles from the four bytes
		// after it.
		module.notifyFunction(0xf6, 1, 0, 1, 0);
		idle();
		assertTrue(((ToggleButton) view(R.id.toggleButton1)).isChecked());
		assertFalse(((ToggleButton) view(R.id.toggleButton2)).isChecked());
		assertTrue(((ToggleButton) view(R.id.toggleButton3)).isChecked());
		assertFalse(((ToggleButton) view(R.id.toggleButton4)).isChecked());
	}

	@Test
	public void pwmSwitchAndSliderWriteFunctionCommands() {
		Module module = connect(true);
		module.functionWrites.clear();
		((Switch) view(R.id.switch1)).setChecked(true);
		((Switch) view(R.id.switch1)).setChecked(false);
		((SeekBar) view(R.id.seekBar1)).setProgress(200);
		// The slider value 200 goes out as c8 four times, and the label echoes 200.
		assertEquals(Arrays.asList("e7 f7 00 fa", "e7 f8 01", "e7 f8 00", "e7 f9 c8 c8 c8 c8"),
				hex(module.functionWrites));
		assertEquals("暂空比：200", text(R.id.textView5));
	}

	@Test
	public void ventilationStepsThroughItsLevelsAndBlinks() throws InterruptedException {
		Module module = connect(true);
		module.dataWrites.clear();
		click(R.id.wind_btn_3);
		ImageView wind = view(R.id.wind_img_2);
		// The drawable is set only after real time passes, so the loop polls up to 40 times at 100
		// ms each and drains the looper each time.
		for (int i = 0; i < 40 && drawn(wind.getDrawable()) == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(R.drawable.wind_3_high, drawn(wind.getDrawable()));

		// Each click writes a level byte followed by 04; after the third level the next click
		// writes 01, so the clicks cycle back to off.
		click(R.id.wind_btn_3);
		click(R.id.wind_btn_3);
		click(R.id.wind_btn_3);
		assertEquals(Arrays.asList("07", "04", "08", "04", "09", "04", "01", "04"),
				texts(module.dataWrites));
	}

	@Test
	public void segmentedVentilationStepsSideAndMainButtons() {
		// Flags stored under keys prefixed with the MAC before connecting switch the first tab to
		// its segmented form and step both button groups.
		DateSheredpreference.initUserInfo(app, MAC);
		DateSheredpreference.saveSingleKey(app, MAC + "flag_wind1", 0);
		DateSheredpreference.saveSingleKey(app, MAC + "flag_wind2", 1);
		Module module = connect(true);
		assertEquals(Arrays.asList("分段通风", "加热", "磁疗按摩", "气囊腰托"), tabs());
		module.dataWrites.clear();
		click(R.id.wind_btn_1);
		click(R.id.wind_btn_1);
		click(R.id.wind_btn_1);
		click(R.id.wind_btn_3);
		click(R.id.wind_btn_3);
		click(R.id.wind_btn_3);
		assertEquals(Arrays.asList("0a", "04", "0b", "04", "02", "04", "07", "04", "09", "04", "01", "04"),
				texts(module.dataWrites));
	}

	@Test
	public void heatingTurnsVentilationOff() {
		Module module = connect(true);
		module.dataWrites.clear();
		click(R.id.wind_btn_3);
		// Heating writes 0e then 01, and it also puts the ventilation button back to its off
		// background.
		click(R.id.jiare_btn_3);
		assertEquals(Arrays.asList("07", "04", "0e", "01"), texts(module.dataWrites));
		assertEquals(R.drawable.jiare_high, drawn(((ImageView) view(R.id.jiare_img)).getDrawable()));
		assertEquals(R.drawable.btn_black, drawn(view(R.id.wind_btn_3).getBackground()));
	}

	@Test
	public void massageModesWriteTheirCommands() {
		Module module = connect(true);
		module.dataWrites.clear();
		click(R.id.anmo_btn_2);
		assertEquals(R.drawable.anmo_bg_2, drawn(view(R.id.anmo_rl_up).getBackground()));
		click(R.id.anmo_btn_4);
		assertEquals(R.drawable.anmo_bg_off, drawn(view(R.id.anmo_rl_up).getBackground()));
		assertEquals(Arrays.asList("12", "05"), texts(module.dataWrites));
	}

	@Test
	public void airBagTogglesAndHoldsUntilReleased() {
		Module module = connect(true);
		module.dataWrites.clear();
		click(R.id.qinang_img);
		assertEquals(R.drawable.qinang_2, drawn(view(R.id.qinang_rl_up).getBackground()));
		click(R.id.qinang_img);
		// Pressing writes 17 and releasing writes 19, so the bag moves only while held.
		view(R.id.qinang_btn_3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view(R.id.qinang_btn_3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(Arrays.asList("14", "06", "17", "19"), texts(module.dataWrites));
	}

	@Test
	public void receivedFrameReplaysOntoTheTabsWithoutWritingBack() {
		Module module = connect(true);
		module.dataWrites.clear();
		click(R.id.wind_btn_3);
		module.notifyData(0x85);
		idle();
		// A lone 0x85 leaves the stepping alone, so this click writes 08; after a frame starting
		// with 0xa8 and ending in 0x11, the next click starts again at 07.
		click(R.id.wind_btn_3);
		module.notifyData(0xa8, 0x85, 0x11);
		idle();
		click(R.id.wind_btn_3);
		assertEquals(Arrays.asList("07", "04", "08", "04", "07", "04"), texts(module.dataWrites));

		module.dataWrites.clear();
		// Replaying a frame updates the heating and massage views but writes nothing back.
		module.notifyData(0xa8, 0x85, 0x0e, 0x11);
		idle();
		assertEquals(R.drawable.jiare_high, drawn(((ImageView) view(R.id.jiare_img)).getDrawable()));
		assertEquals(R.drawable.anmo_bg_1, drawn(view(R.id.anmo_rl_up).getBackground()));
		assertEquals(Collections.emptyList(), module.dataWrites);
	}

	@Test
	public void resumeRebuildsTabsOnRequestAndBackKeepsTheAppRunning() {
		launch();
		// The flags are stored before pause and resume; resume rebuilds the tabs without massage
		// and resets the rebuild flag to 0.
		DateSheredpreference.saveSingleKey(app, "flag_anmo", 0);
		DateSheredpreference.saveSingleKey(app, "flag_update_tabhost", 1);
		controller.pause().resume();
		assertEquals(Arrays.asList("通风", "加热", "气囊腰托"), tabs());
		assertEquals(0, DateSheredpreference.getSingleKey(app, "flag_update_tabhost"));

		// Back is consumed and the activity does not finish.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}
}
