/*
 * Runs a live wallpaper that draws a themed background, an image that slides down the screen, and
 * a digital clock made of separate hour, minute and AM/PM images picked from the current time.
 * Each engine schedules drawRunner on its handler; drawRunner decodes the images for the current
 * time into the engine's bitmap fields and calls draw, which paints one frame through drawFrame
 * and queues drawRunner again after 100 ms while the engine is visible. A preference change
 * reloads the theme bitmaps, sets the three flags back to 100 and redraws at once. Visibility
 * changes and surface destruction stop the loop by clearing visible and removing the queued
 * runnable.
 */
package code.pack.colourfuldigitalclocklivewallpaperfree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Calendar;

/**
 * Each wallpaper instance the system asks for gets its own engine, and each engine runs its own
 * drawing loop.
 */
public class MyWallpaperService extends WallpaperService {
	public static final String SHARED_PREFS_NAME = "themeStylePref";
	/**
	 * Passed as the decode options to every BitmapFactory call in the engine; because it lives on
	 * the service, all engines share it.
	 */
	public BitmapFactory.Options opts;

	@Override
	public Engine onCreateEngine() {
		// A new engine per call, so each one registers its own preference listener and starts its
		// own handler loop.
		return new MyWallpaperEngine();
	}

	/**
	 * Owns the drawing state for one wallpaper surface: the decoded bitmaps, the reload flags, the
	 * falling image's position and the visibility gate that keeps the redraw loop running.
	 */
	@SuppressLint("ParserError")
	private class MyWallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Filled by changethemeStylePref (background, fall) and by drawRunner (hours, min, ampm),
		 * then read by drawFrame on every frame.
		 */
		private Bitmap background, hours, min, ampm, fall;
		/**
		 * Built while the engine is constructed, so it posts to the looper of the thread that
		 * creates the engine; all redraw scheduling goes through it.
		 */
		private final Handler handler = new Handler();
		/**
		 * One clock tick: reads the time once, so the hour, AM/PM and minute images all come from
		 * the same instant, refreshes the bitmaps whose flag allows it, then draws and reschedules
		 * through draw.
		 */
		private final Runnable drawRunner = new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();

				int hourofday = cal.get(Calendar.HOUR_OF_DAY);
				// The AM/PM image is decoded only when the half of the day changes or after a
				// reset to 100. For example, at 12:00 with mAmPmFlag 0 the flag becomes 1 and pm
				// is loaded; later ticks in the afternoon skip the decode until the hour drops
				// below 12.
				if (hourofday >= 12) {
					if (mAmPmFlag == 0 || mAmPmFlag == 100) {
						mAmPmFlag = 1;
						ampm = BitmapFactory.decodeResource(getResources(),
								R.drawable.pm, opts);
					}

				} else {
					if (mAmPmFlag == 1 || mAmPmFlag == 100) {
						mAmPmFlag = 0;
						ampm = BitmapFactory.decodeResource(getResources(),
								R.drawable.am, opts);
					}
				}

				// HOUR_OF_DAY runs 0 to 23 and is folded to a 12-hour face, so 0 and 12 both show
				// twelve, and 15 shows three. A decode happens when mHourFlag is 100 or equals
				// that 12-hour value.
				if ((hourofday == 0) || (hourofday == 12)) {
					if (mHourFlag == 0 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.twelve, opts);
					}

				} else if ((hourofday == 1) || (hourofday == 13)) {
					if (mHourFlag == 1 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.one, opts);
					}

				}

				else if ((hourofday == 2) || (hourofday == 14)) {
					if (mHourFlag == 2 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.two, opts);
					}

				}

				else if ((hourofday == 3) || (hourofday == 15)) {
					if (mHourFlag == 3 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.three, opts);

					}

				}

				else if ((hourofday == 4) || (hourofday == 16)) {
					if (mHourFlag == 4 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.four, opts);

					}

				}

				else if ((hourofday == 5) || (hourofday == 17)) {
					if (mHourFlag == 5 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.five, opts);

					}

				}

				else if ((hourofday == 6) || (hourofday == 18)) {
					if (mHourFlag == 6 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.six, opts);

					}

				}

				else if ((hourofday == 7) || (hourofday == 19)) {
					if (mHourFlag == 7 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.seven, opts);

					}

				}

				else if ((hourofday == 8) || (hourofday == 20)) {
					if (mHourFlag == 8 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.eight, opts);

					}

				}

				else if ((hourofday == 9) || (hourofday == 21)) {
					if (mHourFlag == 9 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.nine, opts);

					}

				}

				else if ((hourofday == 10) || (hourofday == 22)) {
					if (mHourFlag == 10 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.ten, opts);

					}

				}

				else if ((hourofday == 11) || (hourofday == 23)) {
					if (mHourFlag == 11 || mHourFlag == 100) {

						hours = BitmapFactory.decodeResource(getResources(),
								R.drawable.eleven, opts);

					}

				}

				// Each of the 60 minute values has its own two-digit image, named by its tens and
				// units digits; minute 7 loads zeroseven and minute 42 loads fourtwo. A decode
				// happens when mMinuteFlag is 100 or equals the minute.
				int minofday = cal.get(Calendar.MINUTE);

				if (minofday == 0) {
					if (mMinuteFlag == 0 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zerozero, opts);
					}
				} else if (minofday == 1) {
					if (mMinuteFlag == 1 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zeroone, opts);
					}
				} else if (minofday == 2) {
					if (mMinuteFlag == 2 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zerotwo, opts);
					}
				} else if (minofday == 3) {
					if (mMinuteFlag == 3 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zerothree, opts);
					}
				} else if (minofday == 4) {
					if (mMinuteFlag == 4 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zerofour, opts);
					}
				} else if (minofday == 5) {
					if (mMinuteFlag == 5 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zerofive, opts);
					}
				} else if (minofday == 6) {
					if (mMinuteFlag == 6 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zerosix, opts);
					}
				} else if (minofday == 7) {
					if (mMinuteFlag == 7 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zeroseven, opts);
					}
				} else if (minofday == 8) {
					if (mMinuteFlag == 8 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zeroeight, opts);
					}
				} else if (minofday == 9) {
					if (mMinuteFlag == 9 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.zeronine, opts);
					}
				} else if (minofday == 10) {
					if (mMinuteFlag == 10 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onezero, opts);
					}
				} else if (minofday == 11) {
					if (mMinuteFlag == 11 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.oneone, opts);
					}
				} else if (minofday == 12) {
					if (mMinuteFlag == 12 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onetwo, opts);
					}
				} else if (minofday == 13) {
					if (mMinuteFlag == 13 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onethree, opts);
					}
				} else if (minofday == 14) {
					if (mMinuteFlag == 14 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onefour, opts);
					}
				} else if (minofday == 15) {
					if (mMinuteFlag == 15 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onefive, opts);
					}
				} else if (minofday == 16) {
					if (mMinuteFlag == 16 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onesix, opts);
					}
				} else if (minofday == 17) {
					if (mMinuteFlag == 17 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.oneseven, opts);
					}
				} else if (minofday == 18) {
					if (mMinuteFlag == 18 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.oneeight, opts);
					}
				} else if (minofday == 19) {
					if (mMinuteFlag == 19 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.onenine, opts);
					}
				} else if (minofday == 20) {
					if (mMinuteFlag == 20 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twozero, opts);
					}
				} else if (minofday == 21) {
					if (mMinuteFlag == 21 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twoone, opts);
					}
				} else if (minofday == 22) {
					if (mMinuteFlag == 22 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twotwo, opts);
					}
				} else if (minofday == 23) {
					if (mMinuteFlag == 23 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twothree, opts);
					}
				} else if (minofday == 24) {
					if (mMinuteFlag == 24 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twofour, opts);
					}
				} else if (minofday == 25) {
					if (mMinuteFlag == 25 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twofive, opts);
					}
				} else if (minofday == 26) {
					if (mMinuteFlag == 26 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twosix, opts);
					}
				} else if (minofday == 27) {
					if (mMinuteFlag == 27 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twoseven, opts);
					}
				} else if (minofday == 28) {
					if (mMinuteFlag == 28 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twoeight, opts);
					}
				} else if (minofday == 29) {
					if (mMinuteFlag == 29 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.twonine, opts);
					}
				} else if (minofday == 30) {
					if (mMinuteFlag == 30 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threezero, opts);
					}
				} else if (minofday == 31) {
					if (mMinuteFlag == 31 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threeone, opts);
					}
				} else if (minofday == 32) {
					if (mMinuteFlag == 32 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threetwo, opts);
					}
				} else if (minofday == 33) {
					if (mMinuteFlag == 33 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threethree, opts);
					}
				} else if (minofday == 34) {
					if (mMinuteFlag == 34 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threefour, opts);
					}
				} else if (minofday == 35) {
					if (mMinuteFlag == 35 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threefive, opts);
					}
				} else if (minofday == 36) {
					if (mMinuteFlag == 36 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threesix, opts);
					}
				} else if (minofday == 37) {
					if (mMinuteFlag == 37 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threeseven, opts);
					}
				} else if (minofday == 38) {
					if (mMinuteFlag == 38 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threeeight, opts);
					}
				} else if (minofday == 39) {
					if (mMinuteFlag == 39 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.threenine, opts);
					}
				} else if (minofday == 40) {
					if (mMinuteFlag == 40 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourzero, opts);
					}
				} else if (minofday == 41) {
					if (mMinuteFlag == 41 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourone, opts);
					}
				} else if (minofday == 42) {
					if (mMinuteFlag == 42 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourtwo, opts);
					}
				} else if (minofday == 43) {
					if (mMinuteFlag == 43 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourthree, opts);
					}
				} else if (minofday == 44) {
					if (mMinuteFlag == 44 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourfour, opts);
					}
				} else if (minofday == 45) {
					if (mMinuteFlag == 45 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourfive, opts);
					}
				} else if (minofday == 46) {
					if (mMinuteFlag == 46 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.foursix, opts);
					}
				} else if (minofday == 47) {
					if (mMinuteFlag == 47 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fourseven, opts);
					}
				} else if (minofday == 48) {
					if (mMinuteFlag == 48 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.foureight, opts);
					}
				} else if (minofday == 49) {
					if (mMinuteFlag == 49 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fournine, opts);
					}
				} else if (minofday == 50) {
					if (mMinuteFlag == 50 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivezero, opts);
					}
				} else if (minofday == 51) {
					if (mMinuteFlag == 51 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fiveone, opts);
					}
				} else if (minofday == 52) {
					if (mMinuteFlag == 52 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivetwo, opts);
					}
				} else if (minofday == 53) {
					if (mMinuteFlag == 53 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivethree, opts);
					}
				} else if (minofday == 54) {
					if (mMinuteFlag == 54 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivefour, opts);
					}
				} else if (minofday == 55) {
					if (mMinuteFlag == 55 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivefive, opts);
					}
				} else if (minofday == 56) {
					if (mMinuteFlag == 56 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivesix, opts);
					}
				} else if (minofday == 57) {
					if (mMinuteFlag == 57 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fiveseven, opts);
					}
				} else if (minofday == 58) {
					if (mMinuteFlag == 58 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fiveeight, opts);
					}
				} else if (minofday == 59) {
					if (mMinuteFlag == 59 || mMinuteFlag == 100) {
						min = BitmapFactory.decodeResource(getResources(),
								R.drawable.fivenine, opts);
					}
				}

				// draw both paints the frame and queues the next tick, so this runnable never
				// reposts itself directly.
				draw();
			}
		};
		private SharedPreferences mPrefs;
		private Paint paint = new Paint();
		/**
		 * Theme index parsed from the preference string; only 0 and 1 select bitmaps in
		 * changethemeStylePref.
		 */
		private int mthemeStyle = 0;
		// 100 means the corresponding bitmap has to be (re)loaded
		private int mHourFlag = 100;
		private int mMinuteFlag = 100;
		private int mAmPmFlag = 100;
		private int width;
		private int height;
		/**
		 * currentY is the vertical position of the fall image. It moves down 5 px each frame and
		 * wraps to 0, so the starting value 100 only affects the first pass.
		 */
		float currentX = -200, currentY = 100;
		/**
		 * Written by onOffsetsChanged from the launcher's pixel offsets and used as the
		 * background's draw position, so the background shifts as the home screen scrolls.
		 */
		float backgroundX, backgroundY;

		/**
		 * Gates rescheduling in draw; true at construction so the first posted tick keeps the loop
		 * going.
		 */
		private boolean visible = true;

		@SuppressLint("ParserError")
		private void changethemeStylePref(String value) {
			// Integer.parseInt throws NumberFormatException if the stored string is not a number.
			mthemeStyle = Integer.parseInt(value);
			// Values other than 0 and 1 leave background and fall unchanged, keeping the previous
			// theme or null if none was loaded yet.
			if (mthemeStyle == 0) {
				background = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg, opts);
				fall = BitmapFactory.decodeResource(getResources(),
						R.drawable.fall, opts);

			} else if (mthemeStyle == 1) {
				background = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg2, opts);
				fall = BitmapFactory.decodeResource(getResources(),
						R.drawable.fall3, opts);
			}
		}

		/**
		 * Order matters: the theme is loaded before the listener call and the first tick, so
		 * background and fall are set before drawFrame needs them.
		 */
		public MyWallpaperEngine() {
			// The first theme read uses the default preferences; the call to
			// onSharedPreferenceChanged just below reads the same key again from the named
			// preferences, and that value wins whenever it is 0 or 1.
			changethemeStylePref(PreferenceManager
					.getDefaultSharedPreferences(MyWallpaperService.this)
					.getString("themeStylePref", "0"));

			mPrefs = MyWallpaperService.this.getSharedPreferences(
					SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Called by hand with a null key to apply the named preferences and reset the flags to
			// 100, which forces every clock bitmap to load on the first tick. Its draw call does
			// nothing if no canvas can be locked yet.
			onSharedPreferenceChanged(mPrefs, null);

			paint.setAntiAlias(true);

			// Starts the tick loop. Any duplicate scheduling is harmless because draw removes
			// pending callbacks before it queues the next one.
			handler.post(drawRunner);
		}

		/**
		 * Posting with no delay redraws at once when the wallpaper becomes visible; removing
		 * callbacks when hidden stops the loop until the next visible event.
		 */
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible)
				handler.post(drawRunner);

			else
				handler.removeCallbacks(drawRunner);
		}

		/**
		 * visible is cleared and pending ticks are removed before the bitmaps are recycled, so no
		 * queued drawRunner can draw a recycled hours or min bitmap. ampm, background and fall are
		 * kept.
		 */
		public void onSurfaceDestroyed(final SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			handler.removeCallbacks(drawRunner);
			hours.recycle();
			hours = null;
			min.recycle();
			min = null;
			System.gc();
		}

		/**
		 * The stored size is only a stand-by: drawFrame overwrites width and height with half of
		 * the display size on every frame.
		 */
		public void onSurfaceChanged(final SurfaceHolder holder,
				final int format, final int width, final int height) {

			this.width = width;
			this.height = height;
			super.onSurfaceChanged(holder, format, width, height);
		}

		/**
		 * Locks and posts the canvas only to record the new offsets when the lock succeeds; the
		 * frame itself is drawn on the next tick.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();

				if (c != null) {

					// The pixel offsets are only stored here and used by drawFrame as the
					// background position. They are kept only if the canvas lock succeeded, and
					// the canvas is posted back without any drawing.
					backgroundX = xPixelOffset;
					backgroundY = yPixelOffset;
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

		}

		@SuppressLint("ParserError")
		private void draw() {
			// The canvas is released in finally, so an exception in drawFrame still posts the
			// canvas back to the surface. If the lock returns null, nothing is drawn.
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();

				if (c != null)
					drawFrame(c);
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			// Clearing pending callbacks first keeps at most one queued tick, even when the
			// constructor, onVisibilityChanged and preference changes all call in.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				// A 100 ms delay gives about ten frames a second, and with 5 px per frame the
				// falling image moves about 50 px a second.
				handler.postDelayed(drawRunner, 100);
			}
		}

		@SuppressLint("ParserError")
		private void drawFrame(Canvas cc) {

			// The background is drawn first so the falling image and the clock images end up on
			// top of it.
			cc.drawBitmap(background, backgroundX, backgroundY, paint);
			cc.drawBitmap(fall, 0, currentY, paint);
			// The position is advanced after drawing, so this frame shows the old value and the
			// next frame shows the new one.
			currentY += 5;

			Display display = ((WindowManager) MyWallpaperService.this
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// width and height become half the display size and act as the centre lines for
			// placing the clock. For example, on a 1080x1920 display they become 540 and 960, so
			// hours is drawn at (20, 860), ampm at (540, 860) and min at (560, 900).
			width = display.getWidth() / 2;
			height = display.getHeight() / 2;
			cc.drawBitmap(hours, 20, height - 100, paint);
			cc.drawBitmap(min, width + 20, height - 60, paint);
			cc.drawBitmap(ampm, width, height - 100, paint);
			// The falling image wraps once it passes 100 px below the vertical centre. On a 1920
			// px tall display the limit is 1060, so starting from 100 it wraps after 193 frames;
			// the next frame then draws it at y 0.
			if (currentY > height + 100) {
				currentY = 0;
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Every change to any key reloads the theme, because the key argument is never
			// checked.
			changethemeStylePref(prefs.getString("themeStylePref", "0"));
			// Setting all three flags to 100 makes the next tick decode new hour, minute and AM/PM
			// bitmaps no matter which values they had before.
			mHourFlag = 100;
			mMinuteFlag = 100;
			mAmPmFlag = 100;

			// Redraws at once instead of waiting for the next tick. Through draw, this also puts
			// the tick loop back in the queue while visible.
			draw();
		}
	}
}
