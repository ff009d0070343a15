/*
 * STAND-IN for the ad network, which is not rebuilt here. It holds only the members that the
 * activities call, keeps the activity it is given, and shows no ad: every call only logs.
 */
package de.lanrotro.ghostradar.helper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MyAdManager {
	private static final String APP_TAG = "de.lanrotro.ghostradar";

	/**
	 * The ad types an activity asks for before onCreate; indexes 0 to 2 are used.
	 */
	public boolean[] initAdTypes = new boolean[3];

	private Activity activity;

	public MyAdManager(Activity activity) {
		this.activity = activity;
	}

	public void onCreate() {
		Log.d(APP_TAG, "MyAdManager stand-in: no ads for " + activity.getClass().getSimpleName());
	}

	public void loadAd(int adType) {
		Log.d(APP_TAG, "MyAdManager stand-in: ad " + adType + " not shown");
	}

	public void loadAd(int adType, int delay) {
		loadAd(adType);
	}

	public void loadAd(int adType, int delay, int flags) {
		loadAd(adType);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
}
