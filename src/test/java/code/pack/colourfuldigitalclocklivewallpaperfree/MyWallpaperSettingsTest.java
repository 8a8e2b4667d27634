/*
 * Checks that a theme chosen in the settings screen reaches an engine that is already drawing. It
 * also checks that the theme is what a newly started engine reads, by comparing the first two
 * bitmaps of a frame.
 */
package code.pack.colourfuldigitalclocklivewallpaperfree;

import static code.pack.colourfuldigitalclocklivewallpaperfree.MyWallpaperServiceTest.DRAWABLE;
import static code.pack.colourfuldigitalclocklivewallpaperfree.WallpaperHost.FRAME;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperSettingsTest {
	@Test
	public void choosingTheSecondThemeDrawsBg2AndFall3() {
		WallpaperService.Engine engine = WallpaperHost.start();
		// One second of frames leaves the engine running on the old theme before the choice is
		// made.
		WallpaperHost.run(engine, Duration.ofSeconds(1));
		MyWallpaperSettings settings = Robolectric.buildActivity(MyWallpaperSettings.class)
				.setup().get();
		// Clicks the first preference, which opens the list dialog; row 1 of that dialog is the
		// second theme.
		settings.getListView().performItemClick(null, 0, 0);
		// The user picks once the theme list is shown.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

		String secondTheme = DRAWABLE + "bg2\n" + DRAWABLE + "fall3 at (0,";
		String frame = WallpaperHost.run(engine, FRAME);
		assertTrue(frame, frame.startsWith(secondTheme));
		// A new start reads the choice again.
		frame = WallpaperHost.run(WallpaperHost.start(), FRAME);
		assertTrue(frame, frame.startsWith(secondTheme));
	}
}
