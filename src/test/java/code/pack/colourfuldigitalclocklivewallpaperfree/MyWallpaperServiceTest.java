/*
 * Tests compare the text description of the engine's last frame, as WallpaperHost reports it, with
 * the expected bitmaps and positions. The clock is steered by shifting the default time zone,
 * which restoreTimeZone puts back after every test.
 */
package code.pack.colourfuldigitalclocklivewallpaperfree;

import static code.pack.colourfuldigitalclocklivewallpaperfree.WallpaperHost.FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine as the wallpaper host runs it, on Robolectric's 320x470 display. */
@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {
	static final String DRAWABLE = "Bitmap for resource:code.pack.colourfuldigitalclocklivewallpaperfree:drawable/";

	/**
	 * Read when the test instance is built, before setClock changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own started engine.
	 */
	private final WallpaperService.Engine engine = WallpaperHost.start();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	/** Makes the engine's clock read hour:minute by moving the default time zone. */
	private static void setClock(int hour, int minute) throws InterruptedException {
		// Keeps the minute from turning before the frame is drawn.
		while (LocalTime.now(ZoneOffset.UTC).getSecond() > 55)
			Thread.sleep(1000);
		LocalTime utc = LocalTime.now(ZoneOffset.UTC);
		// Minutes from UTC now to the wanted time, wrapped into 0..1439. For 14:54 at 10:30 UTC,
		// 894 - 630 = 264, giving GMT+04:24. For 0:07 at 22:00 UTC, 7 - 1320 wraps to 127, giving
		// GMT+02:07.
		int offset = Math.floorMod(hour * 60 + minute - utc.getHour() * 60 - utc.getMinute(), 1440);
		TimeZone.setDefault(TimeZone.getTimeZone(
				String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
	}

	/**
	 * bg has no position because it sits at (0,0). It is followed by the overlay at fallY and the
	 * three time bitmaps at fixed places.
	 */
	private static String frame(int fallY, String hour, String minute, String ampm) {
		return DRAWABLE + "bg\n" + DRAWABLE + "fall at (0," + fallY + ")\n" + DRAWABLE + hour
				+ " at (20,135)\n" + DRAWABLE + minute + " at (180,175)\n" + DRAWABLE + ampm
				+ " at (160,135)";
	}

	@Test
	public void drawsTheTimeOfDayOverTheFallingOverlay() throws Exception {
		setClock(14, 54);
		assertEquals(frame(105, "two", "fivefour", "pm"), WallpaperHost.run(engine, FRAME));
		setClock(0, 7);
		// The next frame moves the overlay 5 px further, and hour 0 is drawn as twelve with am.
		assertEquals(frame(110, "twelve", "zeroseven", "am"), WallpaperHost.run(engine, FRAME));
	}

	@Test
	public void overlayGoesBackToTheTopPastHalfTheDisplayHeightPlus100() {
		// From 100 at the first frame, 5 px a frame: frame 47 draws it at 335, frame 48 at 0.
		String frame = WallpaperHost.run(engine, Duration.ofMillis(4900));
		// Half of 470 plus 100 is 335. The run ends one frame after the wrap, so the overlay is at
		// 5.
		assertTrue(frame, frame.contains(DRAWABLE + "fall at (0,5)\n"));
	}

	@Test
	public void drawsOnlyWhileVisibleWithASurface() {
		engine.onVisibilityChanged(false);
		assertEquals("", WallpaperHost.run(engine, Duration.ofSeconds(1)));
		engine.onVisibilityChanged(true);
		assertTrue(WallpaperHost.run(engine, FRAME).startsWith(DRAWABLE + "bg\n"));
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals("", WallpaperHost.run(engine, Duration.ofSeconds(1)));
	}

	@Test
	public void pageOffsetsMoveTheBackground() {
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -160, 0);
		String frame = WallpaperHost.run(engine, FRAME);
		assertTrue(frame, frame.startsWith(DRAWABLE + "bg at (-160,0)\n"));
	}
}
