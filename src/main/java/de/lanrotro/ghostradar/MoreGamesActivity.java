/*
 * Shows a web page listing more apps inside a WebView, with ad handling forwarded to MyAdManager
 * throughout the lifecycle. The QuitApp extra from the starting intent decides the back-key path.
 * When it is set, ad type 2 is requested at creation and back falls through to the default
 * handling; otherwise back requests that ad and then finishes. The WebView is set up and the page
 * loaded on every resume, and a load error switches to a bundled offline page with a toast.
 */
package de.lanrotro.ghostradar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.ghostradar.helper.MyAdManager;

public class MoreGamesActivity extends Activity {
	private final static String APP_TAG = "de.lanrotro.ghostradar";

	/**
	 * Kept so the anonymous WebViewClient can show its toast with this activity as context.
	 */
	private Context context = this;

	private MyAdManager myAdManager = new MyAdManager(this);
	/**
	 * False unless the starting intent carries QuitApp as true; it does not change afterwards.
	 */
	private boolean isQuitApp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MoreGamesActivity");

		// Fullscreen / Titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webview_activity);
		
		// Werbung vorbereiten / starten
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// If the intent has no extras the flag stays false.
		if (bundle != null) isQuitApp = bundle.getBoolean("QuitApp", false);
		if (isQuitApp) myAdManager.loadAd(2);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume MoreGamesActivity");

		// Browser-Logik
		WebView wvBrowser = (WebView)findViewById(R.id.wvBrowser);
		
		// A new client is installed on each resume; on an error it logs the error code, replaces
		// the failing page with the local offline page and tells the user.
		wvBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(APP_TAG, "webview-error: " + errorCode);
				view.loadUrl("file:///android_asset/html/offline.html");
	            Toast.makeText(context, getResources().getString(R.string.app_moreappsbydeveloper_offline), Toast.LENGTH_LONG).show();
			}
		});
		
		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportMultipleWindows(false);
		wvBrowser.getSettings().setSupportZoom(false);
		wvBrowser.setScrollbarFadingEnabled(true);
		wvBrowser.setVerticalScrollBarEnabled(false);
		// The user agent is set to the package-style tag instead of the WebView default.
		wvBrowser.getSettings().setUserAgentString(APP_TAG);
		// Loaded on every resume, so coming back to the activity reloads the page.
		wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper));

		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause MoreGamesActivity");
		myAdManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop MoreGamesActivity");
		myAdManager.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MoreGamesActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");
		myAdManager.onRestoreInstanceState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With QuitApp set, the key is passed to the base class unchanged.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !isQuitApp) {
			myAdManager.loadAd(2);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
