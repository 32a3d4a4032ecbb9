/*
 * Robolectric tests of the level activity as the manifest launches it. They cover its window and
 * controls at start, how accelerometer readings become the panel's y and z angles, and how
 * calibration, hold, sensitivity, the menu, the click sound and saved settings behave. Each test
 * begins in start(), which hooks the media player and then calls restart(). restart() refills
 * controller, activity and panel, so a test that restarts sees a fresh activity through the same
 * fields. Readings go in through Phone.tilt and are delivered at once, so panel fields can be
 * checked on the next line.
 */
package com.norviza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AcelTest {
	/**
	 * Kept so a test can drive the lifecycle itself, as keepsSettings does with pause, stop and
	 * destroy.
	 */
	ActivityController<acel> controller;
	acel activity;
	GrafikPanel panel;
	MediaPlayer click;

	@Before
	public void start() throws Exception {
		// Set before the activity is built so the player it creates during setup lands in click;
		// each restart replaces it with the new activity's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> click = player);
		restart();
	}

	void restart() throws Exception {
		controller = Phone.start();
		activity = controller.get();
		panel = activity.findViewById(R.id.GrafikPanel01);
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	void key(int code) {
		// A down and an up event make one full press, whichever of the two the activity acts on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Turns an accelerometer component back into the angle the panel should report: the arcsine of
	 * the reading over G, in degrees, negated. For tilt(12, 0) the y component is G·sin 12°, so
	 * this gives about -12.
	 */
	static double degrees(double reading) {
		return -Math.toDegrees(Math.asin(reading / Phone.G));
	}

	@Test
	public void startsLevelScreen() {
		assertNotNull(panel);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(View.VISIBLE, view(R.id.Button01).getVisibility());
		assertEquals("Hold", ((Button) view(R.id.Button02)).getText().toString());
		assertFalse(view(R.id.hidecontainer).isShown());
		assertEquals(40, ((SeekBar) view(R.id.SeekBar01)).getProgress());
		assertTrue(((CheckBox) view(R.id.CheckBox01)).isChecked());
		assertEquals(5, panel.sensetivity, 0);
		assertEquals(0, panel.calibrationY + panel.calibrationZ, 0);
		// Both sensors must be registered, and to the same first listener.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			assertTrue(Phone.sensors().hasListener(Phone.sensors().getListeners().get(0),
					Phone.manager().getDefaultSensor(type)));
	}

	@Test
	public void readsTilt() {
		Phone.tilt(12, 0);
		// Pitch alone moves only y, here to about -12; the roll of -25 below moves only z, to
		// about +25.
		assertEquals(degrees(Phone.G * Math.sin(Math.toRadians(12))), panel.y, 0.01);
		assertEquals(0, panel.z, 0.01);
		Phone.tilt(0, -25);
		assertEquals(0, panel.y, 0.01);
		assertEquals(degrees(Phone.G * Math.sin(Math.toRadians(-25))), panel.z, 0.01);
	}

	@Test
	@Config(qualifiers = "w470dp-h320dp-land")
	public void wideScreenSwapsAngles() {
		// On this landscape screen the same pitch reaches z, not y.
		Phone.tilt(12, 0);
		assertEquals(0, panel.y, 0.01);
		assertEquals(degrees(Phone.G * Math.sin(Math.toRadians(12))), panel.z, 0.01);
	}

	@Test
	public void calibrates() {
		// Pass 0 tilts to (-7, 4) and uses the on-screen button; pass 1 tilts to (5, -5) and uses
		// the menu's button, starting from the calibration pass 0 left.
		int[] buttons = { R.id.Button01, R.id.calibrateMenuButton };
		for (int i = 0; i < 2; i++) {
			Phone.tilt(-7 + 12 * i, 4 - 9 * i);
			Phone.Holder holder = new Phone.Holder(panel);
			// Twenty frames first move the bubbles off centre for the uncalibrated reading.
			holder.draw(20);
			view(buttons[i]).performClick();
			assertEquals(panel.y, panel.calibrationY, 0.0001);
			assertEquals(panel.z, panel.calibrationZ, 0.0001);
			float[] start = { panel.horiBubbleX, panel.vertBubbleY, panel.diskBubble_x, panel.diskBubble_y };
			holder.draw(1);
			// Back at their start, which is where a level reading puts them.
			assertArrayEquals(start, new float[] { panel.horiBubbleX, panel.vertBubbleY, panel.diskBubble_x,
					panel.diskBubble_y }, 0.001f);
			ShadowCanvas canvas = shadowOf(holder.canvas);
			// The last two texts drawn are the two angle readings, both zero once the current
			// angles are the calibration.
			assertEquals("0°", canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 2).text);
			assertEquals("0°", canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1).text);
		}
	}

	@Test
	public void holds() {
		Button hold = view(R.id.Button02);
		Phone.tilt(5, 3);
		float y = panel.y, z = panel.z;
		hold.performClick();
		assertEquals("Release", hold.getText().toString());
		Phone.tilt(-9, -6);
		assertEquals(y, panel.y, 0);
		assertEquals(z, panel.z, 0);
		hold.performClick();
		assertEquals("Hold", hold.getText().toString());
		Phone.tilt(-9, -6);
		assertNotEquals(y, panel.y, 1);
		assertNotEquals(z, panel.z, 1);
	}

	@Test
	public void setsSensitivity() {
		SeekBar bar = view(R.id.SeekBar01);
		// The activity's own listener; setProgress alone does not call onStopTrackingTouch, where
		// the new sensitivity is taken, so the test calls it as a finger lift would.
		SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
		bar.setProgress(39);
		finger.onStopTrackingTouch(bar);
		// Progress 39 gives 4 and 12 gives 2; in keepsSettings, 56 gives 7.
		assertEquals(4, panel.sensetivity, 0);
		bar.setProgress(12);
		finger.onStopTrackingTouch(bar);
		assertEquals(2, panel.sensetivity, 0);
		// This button restores the defaults, sensitivity 5 at progress 40.
		view(R.id.dButton).performClick();
		assertEquals(5, panel.sensetivity, 0);
		assertEquals(40, bar.getProgress());
	}

	@Test
	public void opensAndClosesMenu() {
		View menu = view(R.id.hidecontainer);
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isShown());
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isShown());
		key(KeyEvent.KEYCODE_MENU);
		view(R.id.backButton).performClick();
		assertFalse(menu.isShown());
		key(KeyEvent.KEYCODE_MENU);
		// With the menu open, Back only closes it; the second Back finishes the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isShown());
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkBoxShowsCalibrateButton() {
		view(R.id.CheckBox01).performClick();
		assertEquals(View.GONE, view(R.id.Button01).getVisibility());
		view(R.id.CheckBox01).performClick();
		assertEquals(View.VISIBLE, view(R.id.Button01).getVisibility());
	}

	/** Whether the readings of pitch a and roll b play the click. */
	boolean clicks(double a, double b) {
		// Pausing first means a STARTED state afterwards can only come from this reading.
		if (click.isPlaying())
			click.pause();
		Phone.tilt(a, b);
		return shadowOf(click).getState() == State.STARTED;
	}

	@Test
	public void clicksWhenLevel() {
		ToggleButton x = view(R.id.ToggleButton01), y = view(R.id.ToggleButton02);
		// Calibrating here makes (2.5, -3.5) level; with neither toggle on, a reading 0.3 off
		// makes no click.
		Phone.tilt(2.5, -3.5);
		view(R.id.Button01).performClick();
		assertFalse(clicks(2.8, -3.8));
		x.setChecked(true);
		// With ToggleButton01 alone only the roll counts: pitch 6 still clicks, but roll -1.5, 2
		// degrees off, does not.
		assertTrue(clicks(6, -3.8));
		assertFalse(clicks(2.8, -1.5));
		x.setChecked(false);
		y.setChecked(true);
		// With ToggleButton02 alone only the pitch counts: roll 6 clicks, pitch 1.5 does not.
		assertTrue(clicks(2.8, 6));
		assertFalse(clicks(1.5, -3.8));
		x.setChecked(true);
		// With both on, each angle must be near its calibration.
		assertFalse(clicks(6, -3.8));
		assertFalse(clicks(2.8, 6));
		assertTrue(clicks(2.8, -3.8));
		// While held, even the level pose makes no click.
		view(R.id.Button02).performClick();
		assertFalse(clicks(2.8, -3.8));
	}

	@Test
	public void keepsSettings() throws Exception {
		Phone.tilt(3, -6);
		view(R.id.Button01).performClick();
		SeekBar bar = view(R.id.SeekBar01);
		bar.setProgress(56);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		view(R.id.CheckBox01).performClick();
		List<String> calls = new ArrayList<>();
		// Records every lifecycle callback's name, so the test can tell that the pause alone wrote
		// the settings.
		activity.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, method, arguments) -> calls.add(method.getName())));
		controller.pause();
		// Paused, not torn down as if destroyed.
		assertTrue(calls.contains("onActivityPaused"));
		assertFalse(calls.contains("onActivityDestroyed"));
		// The file the activity writes; progress 56 is stored as sensitivity 7.
		SharedPreferences settings = activity.getSharedPreferences("Settings", 0);
		assertEquals(panel.calibrationY, settings.getFloat("calibrationY", 0), 0.0001);
		assertEquals(panel.calibrationZ, settings.getFloat("calibrationZ", 0), 0.0001);
		assertEquals(7, settings.getFloat("Sensetivity", 0), 0);
		assertFalse(settings.getBoolean("showCalButton", true));
		double calibrationY = panel.calibrationY;
		controller.stop().destroy();

		// The new activity reads the file back into calibration, seek bar and check box, and hides
		// the button again.
		restart();
		assertEquals(calibrationY, panel.calibrationY, 0.0001);
		assertEquals(56, ((SeekBar) view(R.id.SeekBar01)).getProgress());
		assertFalse(((CheckBox) view(R.id.CheckBox01)).isChecked());
		assertEquals(View.GONE, view(R.id.Button01).getVisibility());
		view(R.id.CheckBox01).performClick();
		key(KeyEvent.KEYCODE_HOME);
		// settings still refers to the file read before the restart, so this shows what the new
		// activity saved.
		assertTrue(settings.getBoolean("showCalButton", false));
	}
}
