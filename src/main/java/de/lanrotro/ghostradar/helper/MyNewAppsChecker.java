/*
 * Asks the maker's server which apps it offers and tells the user about those added since the last
 * check. The JSON is fetched off the UI thread; its "apps" array holds each app's "name" and the
 * time it was "added" (seconds since the epoch). Back on the UI thread, a good fetch saves the
 * check time as appLastNewMsg in app_prefs and, when any app is newer than the previous check,
 * shows a dialog naming them whose Yes opens the more-apps screen. A failed fetch or bad JSON is
 * only logged and saves nothing, so the next start tries again.
 */
package de.lanrotro.ghostradar.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import de.lanrotro.ghostradar.MoreGamesActivity;
import de.lanrotro.ghostradar.R;

public class MyNewAppsChecker {
	private static final String APP_TAG = "de.lanrotro.ghostradar";

	private Activity activity;

	public MyNewAppsChecker(Activity activity) {
		this.activity = activity;
	}

	public void doRequest(final String url) {
		final int lastCheck = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("appLastNewMsg", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<String> newApps = new ArrayList<String>();
					JSONArray apps = new JSONObject(fetch(url)).getJSONArray("apps");
					for (int i = 0; i < apps.length(); i++) {
						JSONObject app = apps.getJSONObject(i);
						if (app.getLong("added") > lastCheck) newApps.add(app.getString("name"));
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
								.putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).apply();
							if (!newApps.isEmpty() && !activity.isFinishing()) showNewApps(newApps);
						}
					});
				} catch (Exception e) {
					Log.e(APP_TAG, "MyNewAppsChecker " + url + ": " + e);
				}
			}
		}).start();
	}

	private String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private void showNewApps(List<String> newApps) {
		AlertDialog.Builder dlgNewApps = new AlertDialog.Builder(activity);
		dlgNewApps.setIcon(android.R.drawable.ic_dialog_info);
		dlgNewApps.setTitle(activity.getString(R.string.app_name));
		dlgNewApps.setMessage(activity.getString(R.string.dialog_newapps_question, TextUtils.join(", ", newApps)));
		dlgNewApps.setPositiveButton(activity.getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				activity.startActivity(new Intent(activity, MoreGamesActivity.class));
				dialog.dismiss();
			}
		});
		dlgNewApps.setNegativeButton(activity.getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		dlgNewApps.create().show();
	}
}
