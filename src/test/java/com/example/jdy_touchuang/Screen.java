/*
 * Base for screen tests of jdy_Activity3. Before each test it gives Robolectric the binder of a
 * real BluetoothLeService to answer bindService; launch builds the activity through its whole
 * start-up and then runs the main looper so the binding and the broadcasts it leads to are
 * handled. After the test the activity is paused, stopped and destroyed. The helpers read views,
 * tab titles and recorded writes.
 */
package com.example.jdy_touchuang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.example.ble.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts jdy_Activity3 as Android would: the real BluetoothLeService's binder answers its
 * bindService, and broadcasts arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
	/**
	 * The address connect stores and gives to Module, so both name the same device.
	 */
	static final String MAC = "00:11:22:33:44:55";

	Application app;
	ActivityController<jdy_Activity3> controller;
	jdy_Activity3 activity;

	@Before
	public void registerServiceBinder() {
		app = RuntimeEnvironment.getApplication();
		// The same service instance answers every bind during the test.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	@After
	public void closeScreen() {
		// Tests that never launch leave controller null.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	void launch() {
		controller = Robolectric.buildActivity(jdy_Activity3.class).setup();
		activity = controller.get();
		// Lets queued work run, such as the service connection and the broadcasts from the
		// module's connect.
		idle();
	}

	/** Launches with the module stored as the last device; returns once they are connected. */
	Module connect(boolean withFunction) {
		// The Module must exist before launch so its interceptor catches the app's connectGatt.
		Module module = new Module(MAC, "seat", withFunction);
		// Stored before launch so it is already there when the activity starts.
		DateSheredpreference.saveSingleKey2(app, "mDeviceAddress", MAC);
		launch();
		return module;
	}

	static void idle() {
		// Runs each task already due on the main looper, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	static int drawn(Drawable d) {
		// 0 for no drawable, otherwise the resource id it was made from, to compare against
		// R.drawable ids.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	List<String> tabs() {
		TabWidget widget = ((android.widget.TabHost) view(R.id.tabhost)).getTabWidget();
		List<String> titles = new ArrayList<String>();
		// Reads android.R.id.title in each tab indicator, in tab order.
		for (int i = 0; i < widget.getChildCount(); i++)
			titles.add(((TextView) widget.getChildAt(i).findViewById(android.R.id.title))
					.getText().toString());
		return titles;
	}

	/** Each write as its text, for the serial data the app sends as text. */
	static List<String> texts(List<byte[]> writes) {
		List<String> out = new ArrayList<String>();
		for (byte[] w : writes)
			out.add(new String(w));
		return out;
	}

	/** Each write as hex bytes, e.g. "e7 f1 01". */
	static List<String> hex(List<byte[]> writes) {
		List<String> out = new ArrayList<String>();
		for (byte[] w : writes) {
			StringBuilder sb = new StringBuilder();
			for (byte b : w)
				sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", b));
			out.add(sb.toString());
		}
		return out;
	}
}
