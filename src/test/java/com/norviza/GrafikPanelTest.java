/*
 * Checks GrafikPanel's bubble positions, tile choice and painting at the sizes the class comment
 * lists. Most tests set the angles y and z directly and run the panel's own loop for a fixed
 * number of frames through Phone.Holder. 200 frames is enough for a bubble that closes a fifth of
 * its gap each frame to sit on its target. The first test instead lets the real draw thread run
 * between surfaceCreated and surfaceDestroyed and inspects the painted bitmap.
 */
package com.norviza;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Rect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The panel at scale 1 with the placeholder images: horizontal bar 284x36 at 18,20, vertical bar
 * 36x260 at 18,100, tiles of 30 px, disk 200 px at 85,120 and its bubble 30 px.
 */
@RunWith(RobolectricTestRunner.class)
public class GrafikPanelTest {
	GrafikPanel panel;
	Phone.Holder holder;

	@Before
	public void start() throws Exception {
		panel = Phone.start().get().findViewById(R.id.GrafikPanel01);
		holder = new Phone.Holder(panel);
	}

	float[] bubbles() {
		return new float[] { panel.horiBubbleX, panel.vertBubbleY, panel.diskBubble_x, panel.diskBubble_y };
	}

	void angles(float y, float z) {
		panel.y = y;
		panel.z = z;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawLoopRunsWhileSurfaceLasts() throws Exception {
		Phone.tilt(6, -9);
		float[] start = bubbles();
		panel.surfaceCreated(holder);
		// Waits for ten frames, giving up after ten seconds; surfaceDestroyed must then end the
		// thread.
		for (long end = System.currentTimeMillis() + 10000; holder.frames < 10
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		panel.surfaceDestroyed(holder);
		assertFalse(panel.loop.isAlive());
		assertTrue(holder.frames >= 10);
		// A surface made again, as when the app comes back, draws again.
		int drawn = holder.frames;
		panel.surfaceCreated(holder);
		for (long end = System.currentTimeMillis() + 10000; holder.frames < drawn + 10
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		panel.surfaceDestroyed(holder);
		assertTrue(holder.frames >= drawn + 10);
		float[] now = bubbles();
		assertTrue(now[0] < start[0] && now[1] < start[1] && now[2] < start[2] && now[3] < start[3]);

		// Samples a background corner, a spot on the horizontal bar, the middle of the bar's
		// bubble tile (row 38 is mid-height of the 36 px bar at 20) and the middle of the 30 px
		// disk bubble.
		int background = holder.bitmap.getPixel(5, 5), bar = holder.bitmap.getPixel(250, 21),
				tile = holder.bitmap.getPixel((int) now[0] + 15, 38),
				bubble = holder.bitmap.getPixel((int) now[2] + 15, (int) now[3] + 15);
		assertEquals(Color.WHITE, background);
		assertTrue(Color.blue(bar) > Color.red(bar));
		assertTrue(Color.green(tile) > Color.red(tile) && Color.green(tile) > Color.blue(tile));
		assertTrue(Color.red(bubble) > Color.blue(bubble) + 100);
		// The readings: z below the horizontal bar's right end, y below the vertical bar.
		for (Rect reading : new Rect[] { new Rect(252, 66, 302, 90), new Rect(70, 350, 120, 374) }) {
			// Counts dark pixels; more than ten means a reading was drawn there.
			int dark = 0;
			for (int x = reading.left; x < reading.right; x++)
				for (int y = reading.top; y < reading.bottom; y++)
					if (Color.red(holder.bitmap.getPixel(x, y)) < 100)
						dark++;
			assertTrue(dark > 10);
		}
	}

	@Test
	public void bubbleTargetsComeFromAngleCalibrationAndSensitivity() {
		panel.sensetivity = 4;
		panel.calibrationY = 2;
		panel.calibrationZ = -1;
		angles(7, 3);
		holder.draw(200);
		// Rest positions centre the 30 px bubble: 18 + 142 - 15 = 145 on the horizontal bar, 100 +
		// 130 - 15 = 215 on the vertical, 170 and 205 in the disk. z - calibrationZ = 4 times
		// sensitivity 4 moves x by -16, and y - calibrationY = 5 moves y by +20. The disk offset,
		// about 25.6 long, stays under the cap.
		assertArrayEquals(new float[] { 145 - 4 * 4, 215 + 5 * 4, 170 - 16, 205 + 20 }, bubbles(), 0.01f);

		angles(-60, 60);
		holder.draw(200);
		// Large angles stop the bubbles 10 px inside each bar's start and 50 px before its end.
		assertEquals(18 + 10, panel.horiBubbleX, 0.01);
		assertEquals(100 + 10, panel.vertBubbleY, 0.01);
		angles(60, -60);
		holder.draw(200);
		assertEquals(18 + 284 - 50, panel.horiBubbleX, 0.01);
		assertEquals(100 - 50 + 260, panel.vertBubbleY, 0.01);
	}

	@Test
	public void diskOffsetIsCappedAt75InItsDirection() {
		// Offsets 90 and 120 at sensitivity 5: length 150, cut to 45 and 60.
		angles(24, -18);
		holder.draw(200);
		assertEquals(170 + 45, panel.diskBubble_x, 0.01);
		assertEquals(205 + 60, panel.diskBubble_y, 0.01);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void diskOffsetBelow75StaysOnDenseScreens() {
		// Scale 2: offsets 40 and 30 (length 50) are not cut, and are drawn twice as long.
		float[] start = bubbles();
		angles(-3, -4);
		holder.draw(200);
		// Measured from the rest positions, so only the offset is checked.
		assertEquals(start[2] + 80, panel.diskBubble_x, 0.01);
		assertEquals(start[3] - 60, panel.diskBubble_y, 0.01);
	}

	@Test
	public void tilesArePickedOnePerThreeDegrees() {
		// The references are taken once, and the asserts after each draw see new bounds, so the
		// panel updates these Rects in place.
		Rect horizontal = ReflectionHelpers.getField(panel, "horizontal_source");
		Rect vertical = ReflectionHelpers.getField(panel, "vertical_source");
		angles(-7.5f, -7.5f);
		holder.draw(1);
		// At -7.5 degrees the horizontal tile is column 2, row 0 of the 30 px grid, and the
		// vertical one is column 1, row 2; at 10 degrees they are column 3, row 1 and column 0,
		// row 3.
		assertEquals(new Rect(60, 0, 90, 30), horizontal);
		assertEquals(new Rect(30, 60, 60, 90), vertical);
		angles(10, 10);
		holder.draw(1);
		assertEquals(new Rect(90, 30, 120, 60), horizontal);
		assertEquals(new Rect(0, 90, 30, 120), vertical);
	}

	@Test
	public void eachFrameClosesAFifthOfTheGap() {
		angles(-5, 5);
		float[] start = bubbles();
		holder.draw(1);
		float[] first = bubbles();
		holder.draw(200);
		float[] target = bubbles();
		for (int i = 0; i < 4; i++) {
			assertNotEquals(start[i], target[i], 1);
			// One frame leaves 0.8 of the gap: a bubble 100 px from its target is 80 px away after
			// it.
			assertEquals(0.8f * (target[i] - start[i]), target[i] - first[i], 0.01);
		}
	}

	@Test
	public void nothingMovesWhileHeld() {
		panel.gehalten = true;
		angles(-5, 5);
		float[] start = bubbles();
		holder.draw(5);
		assertArrayEquals(start, bubbles(), 0);
	}
}
