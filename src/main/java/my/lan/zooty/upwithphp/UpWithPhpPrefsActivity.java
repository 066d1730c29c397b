package my.lan.zooty.upwithphp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Each preference is stored in the default shared preferences under the key
 * that UpWithPhpActivity reads it with.
 */
public class UpWithPhpPrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys in R.xml.prefs must match the PREF_ constants that UpWithPhpActivity reads.
		addPreferencesFromResource(R.xml.prefs);
	}
}
