/*
 * Shows the about screen: a title image and text sized in proportion to the screen width, plus ad
 * handling and a menu to share the app, open more apps or rate it. Each lifecycle callback logs,
 * then forwards to the same MyAdManager, so the manager's calls follow the activity's own order.
 * Layout scaling happens in onResume against a 1080 px reference width. onStop releases the title
 * bitmap, so every return to the foreground rebuilds it. The back key requests ad type 2 before
 * finishing.
 */
package de.lanrotro.ghostradar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanrotro.ghostradar.helper.MyAdManager;

public class AboutActivity extends Activity {
	private final static String APP_TAG = "de.lanrotro.ghostradar";

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Screen width divided by 1080, set again on every resume and used as the factor for all image
	 * sizes, margins and the text size.
	 */
	private float displayScale = 0f;

	private ImageView ivTitle = null;

	/**
	 * Created together with the activity; every lifecycle method below forwards to it.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate AboutActivity");

		// Fullscreen / Titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above has to run before setContentView, because Android rejects
		// window feature requests once content is set.
		setContentView(R.layout.about_activity);

		// Werbung vorbereiten / starten
		myAdManager.initAdTypes[0] = true;
		myAdManager.initAdTypes[1] = true;
		myAdManager.initAdTypes[2] = true;
		// The three initAdTypes flags are set before the manager's onCreate so they are in place
		// when it initialises; type 0 is loaded at once and type 1 is loaded with the extra
		// arguments 1250 and 0.
		myAdManager.onCreate();
		myAdManager.loadAd(0);
		myAdManager.loadAd(1, 1250, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume AboutActivity");

		// Bildschirm-Auflösung ermitteln
		displayMetrics = new DisplayMetrics();
		// Metrics are read on every resume rather than once, so the layout follows the current
		// display.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;

		// Skalierungsfaktor ermitteln (Referenzbreite 1080 px)
		displayScale = displayWidth / 1080f;

		// Grafiken in Relation zur Bildschirm-Auflösung setzen
		ivTitle = (ImageView)findViewById(R.id.ivTitle);
		// For example a 720 px wide screen gives a scale of about 0.667, so the title becomes 653
		// x 65 px with 83 px of margin above and below, and the text size becomes 32.
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		logoParams.setMargins(0, (int)(125.f * displayScale), 0, (int)(125 * displayScale)); // Abstand oben / unten
		logoParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Decoded fresh on each resume because onStop recycles the previous bitmap.
		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title);
		logoBitmap = Bitmap.createScaledBitmap(logoBitmap, (int)(980.f * displayScale), (int)(98.f * displayScale), true);
		ivTitle.setImageBitmap(logoBitmap);
		ivTitle.setLayoutParams(logoParams);

		// Schriftgröße in Relation zur Bildschirm-Auflösung setzen
		TextView tvAbout = (TextView)findViewById(R.id.tvAbout);
		// The cast drops the fraction; the size is given in pixels, like the title's, so the
		// density is not applied on top of the width's scale.
		tvAbout.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(48.f * displayScale));

		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause AboutActivity");
		myAdManager.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop AboutActivity");
		myAdManager.onStop();


		// Bild-Ressourcen freigeben
		if (ivTitle != null) {
			// The drawable is taken before the view is cleared so its bitmap can still be reached
			// and recycled; clearing the view first keeps it from drawing a recycled bitmap.
			BitmapDrawable tmpBitmapDrawable  = (BitmapDrawable)ivTitle.getDrawable();
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			// Setting the field to null makes a repeated onStop skip this block; onResume looks
			// the view up again.
			ivTitle = null;
			if (tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null) {
					if (!tmpBitmap.isRecycled()) tmpBitmap.recycle();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy AboutActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState AboutActivity");
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");
		// The manager restores its part before the base class restores the view state.
		myAdManager.onRestoreInstanceState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, and any unknown id, ends in returning true, so each selection counts as
		// handled.
		switch (item.getItemId()) {
			case R.id.menu_sharefriends:
				// Freunden mitteilen
				final Intent shareAppIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareAppIntent.setType("text/plain");
				shareAppIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				shareAppIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				// The chooser lets the user pick the app that sends the plain-text share message.
				startActivity(Intent.createChooser(shareAppIntent, getResources().getString(R.string.share_via)));
				break;

			case R.id.menu_moreapps:
				// Mehr von uns...
				Intent intentMA = new Intent(this, MoreGamesActivity.class);
				startActivity(intentMA);
				break;
			case R.id.menu_rateapp:
				// Bewerten
				Intent intentMP = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
				startActivity(intentMP);
				break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: ad type 2 is requested, the activity finishes, and false is
		// returned without calling the base handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			myAdManager.loadAd(2);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
