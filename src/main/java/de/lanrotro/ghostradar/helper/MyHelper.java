/*
 * Small helpers the activities share: for now whether the device is online.
 */
package de.lanrotro.ghostradar.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyHelper {
	private Context context;

	public MyHelper(Context context) {
		this.context = context;
	}

	/**
	 * True when the device has a connected network.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
