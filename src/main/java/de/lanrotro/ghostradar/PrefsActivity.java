/*
 * Shows a settings screen built from the R.layout.preferences resource and logs when it is
 * created.
 */
package de.lanrotro.ghostradar;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity {
	private final static String APP_TAG = "de.lanrotro.ghostradar";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(APP_TAG, "PrefsActivity");
    	super.onCreate(savedInstanceState);
    	
    	addPreferencesFromResource(R.layout.preferences);
    }
}
