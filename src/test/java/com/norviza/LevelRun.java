/*
 * A manual run rather than a check. It launches the level, feeds one accelerometer and one
 * magnetometer reading, and lets the real draw thread paint for a second. Then it saves the frame
 * and prints the angles. The readings come from system properties, so a pose can be tried without
 * editing code.
 */
package com.norviza;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the level as a phone does and shows it: mvn test -Dtest=LevelRun [-Dacc=x,y,z] [-Dmag=x,y,z].
 * Robolectric is the phone; the two readings and Phone.Holder stand in for its sensors and surface.
 * Writes the last frame to target/level.png and prints the two readings that the panel shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelRun {
	static float[] reading(String name, String lying) {
		// A property must hold three comma-separated numbers; fewer parts or a non-number throws.
		String[] parts = System.getProperty(name, lying).split(",");
		return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]) };
	}

	@Test
	public void run() throws Exception {
		ActivityController<acel> controller = Phone.start();
		// Default: a phone lying rolled 6 degrees and pitched -4 degrees.
		Phone.send(Sensor.TYPE_ACCELEROMETER, reading("acc", "1.025,-0.680,9.729"));
		Phone.send(Sensor.TYPE_MAGNETIC_FIELD, reading("mag", "0,22,-40"));
		GrafikPanel panel = controller.get().findViewById(R.id.GrafikPanel01);
		Phone.Holder surface = new Phone.Holder(panel);
		panel.surfaceCreated(surface);
		// How many frames are drawn in that second depends on the machine, so the count is
		// printed.
		Thread.sleep(1000);
		panel.surfaceDestroyed(surface);
		// The target directory must exist, as it does under Maven.
		try (FileOutputStream png = new FileOutputStream("target/level.png")) {
			surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// The printed angles are relative to the calibration and truncated toward zero by the int
		// cast.
		System.out.println("Level: " + surface.frames + " frames drawn to target/level.png; z "
				+ (int) (panel.z - panel.calibrationZ) + "°, y " + (int) (panel.y - panel.calibrationY) + "°");
		// Pausing makes the activity save its settings, as AcelTest.keepsSettings checks.
		controller.pause();
	}
}
