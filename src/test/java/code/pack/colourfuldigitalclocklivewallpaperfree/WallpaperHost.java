/*
 * Each call to start gives a new engine from a newly set up service. run drives that engine by
 * idling the main looper, which is where its frames are scheduled. It idles in two steps so that
 * only the last frame's drawing is left in the canvas history it returns.
 */
package code.pack.colourfuldigitalclocklivewallpaperfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the Android system's wallpaper manager, under Robolectric: it builds
 * MyWallpaperService, asks it for its engine, lets the engine draw on its surface and runs the
 * engine's draw loop. Its own test is the wallpaper's start (mvn -q test -Dtest=WallpaperHost);
 * the tests drive the engine through its other methods.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
	/** The engine's delay between two frames. */
	static final Duration FRAME = Duration.ofMillis(100);

	/** Starts the engine as the system does when a user sets this wallpaper. */
	static WallpaperService.Engine start() {
		WallpaperService.Engine engine = Robolectric
				.setupService(MyWallpaperService.class).onCreateEngine();
		// The system allows drawing when it attaches the engine; Robolectric does not.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine,
				"mDrawingAllowed", true);
		return engine;
	}

	/**
	 * Runs the main thread, and so the engine's draw loop, for the given time, and returns what
	 * the engine drew in its last frame: one line a bitmap, with its position unless at (0,0).
	 */
	static String run(WallpaperService.Engine engine, Duration time) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Leaves the last frame's delay unidled: for one second this idles 900 ms, and for FRAME
		// it idles nothing.
		looper.idleFor(time.minus(FRAME));
		// The surface keeps one canvas; the frames that draw on it before the last are cleared.
		SurfaceHolder holder = engine.getSurfaceHolder();
		// Locking and posting once fetches the surface's canvas, so its shadow can be read after
		// the engine draws.
		Canvas canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// Drops every earlier frame's draws from the history.
		drawn.resetCanvasHistory();
		// Runs the last frame, whose draws are all that getDescription then reports.
		looper.idleFor(FRAME);
		return drawn.getDescription();
	}

	@Test
	public void showWallpaper() {
		// Prints rather than asserts, since the frame depends on the current time.
		String frame = run(start(), Duration.ofSeconds(1));
		System.out.println("The wallpaper at "
				+ new SimpleDateFormat("HH:mm").format(new Date()) + " drew:\n" + frame);
	}
}
