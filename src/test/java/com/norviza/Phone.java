/*
 * Plays the device's part. start() registers an accelerometer and a magnetometer with
 * Robolectric's sensor manager and launches the manifest's launcher activity. send and tilt
 * deliver readings to whatever listeners the activity registered, and Holder is the surface the
 * panel draws on. A Holder hooks itself into the panel's loop when built, so it must be made after
 * start() and before any frame. Its draw(n) runs frames on the calling thread, while
 * surfaceCreated runs them on the panel's thread.
 */
package com.norviza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Does the phone's part for the tests and LevelRun: sensors, the launcher start, readings, and a
 * surface whose canvas paints a Bitmap.
 */
class Phone {
	static final float G = SensorManager.GRAVITY_EARTH;

	static SensorManager manager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.SENSOR_SERVICE);
	}

	static ShadowSensorManager sensors() {
		return shadowOf(manager());
	}

	/**
	 * Adds an accelerometer, a magnetometer and the click's length, then starts the launcher activity
	 * of the manifest.
	 */
	@SuppressWarnings("unchecked")
	static ActivityController<acel> start() throws ClassNotFoundException {
		// Gives every data source a length of 40 and no preparation delay, so the activity's click
		// can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40, 0));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// Finds the activity through the manifest's launch intent instead of naming it; setup()
		// then takes it through create, start and resume.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norviza");
		Class<acel> activity = (Class<acel>) Class.forName(launch.getComponent().getClassName());
		return Robolectric.buildActivity(activity, launch).setup();
	}

	static void send(int type, float... values) {
		Sensor sensor = manager().getDefaultSensor(type);
		// Delivered to every registered listener within this call, so panel fields show the
		// reading when send returns.
		sensors().sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build());
	}

	/** Readings of a phone pitched by a degrees about x and rolled by b degrees about y. */
	static void tilt(double a, double b) {
		a = Math.toRadians(a);
		b = Math.toRadians(b);
		// The gravity vector of the tilted phone, length G: x = G·sin b, y = G·sin a·cos b, z =
		// G·cos a·cos b. Lying flat, (0, 0) gives (0, 0, G).
		send(Sensor.TYPE_ACCELEROMETER, (float) (G * Math.sin(b)),
				(float) (G * Math.sin(a) * Math.cos(b)), (float) (G * Math.cos(a) * Math.cos(b)));
		// A fixed field follows each accelerometer reading, so both sensors always have a current
		// value.
		send(Sensor.TYPE_MAGNETIC_FIELD, 0, 22, -40);
	}

	/**
	 * The phone's surface: handed to the panel's loop, it gives a canvas on a Bitmap the size of the
	 * screen and, when stopAfter is set, stops the loop after that many frames.
	 */
	static class Holder implements SurfaceHolder {
		final GrafikPanel panel;
		final Bitmap bitmap;
		final Canvas canvas;
		/**
		 * Written by the panel's thread and read by the test thread while it waits.
		 */
		volatile int frames;
		/**
		 * Left at 0, the count never matches it, so a loop started by surfaceCreated runs until
		 * surfaceDestroyed.
		 */
		int stopAfter;

		Holder(GrafikPanel panel) {
			this.panel = panel;
			android.util.DisplayMetrics screen = panel.getResources().getDisplayMetrics();
			bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// From here on, every frame of the panel's loop locks and posts through this holder.
			panel.loop._surfaceHolder = this;
		}

		/** Runs n frames of the panel's own loop in this thread. */
		void draw(int n) {
			// n must be at least 1; with 0 the target is already passed and this holder never
			// clears _run.
			stopAfter = frames + n;
			panel.loop._run = true;
			panel.loop.run();
		}

		public Canvas lockCanvas() {
			// The same canvas every frame, so the bitmap holds the last frame painted over the
			// earlier ones.
			return canvas;
		}

		public Canvas lockCanvas(Rect dirty) {
			return canvas;
		}

		public void unlockCanvasAndPost(Canvas c) {
			// Counts each posted frame and clears _run on the frame draw asked for.
			if (++frames == stopAfter)
				panel.loop._run = false;
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Surface getSurface() {
			return null;
		}
	}
}
