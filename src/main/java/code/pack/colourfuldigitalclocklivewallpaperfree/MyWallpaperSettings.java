/*
 * Settings activity whose choices the wallpaper engine reads when it starts and while it runs.
 */
package code.pack.colourfuldigitalclocklivewallpaperfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: shows R.xml.prefs and stores the choices in the preferences
 * file that the running engine listens to.
 */
public class MyWallpaperSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name is set before the resource is added, so the preferences are read from and saved
		// to that named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(
				MyWallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.prefs);
	}
}
