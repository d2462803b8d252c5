package arch.dev.entertainment.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import arch.dev.livelifewallpaperfree.R;

/**
 * The wallpaper's settings screen, opened by the wallpaper picker's Settings button. It writes
 * allow_shake, which MyWallpaperEngine reads when it is made.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
