/*
 * Robolectric tests for the about screen and the more-apps web screen. Each test builds the
 * activity through its full lifecycle, drives it with key events, menu clicks or lifecycle steps,
 * and checks views, started intents and toasts through Robolectric shadows. Each
 * getNextStartedActivity call takes one intent off a queue, so every check has to follow the
 * action that started that intent.
 */
package de.lanrotro.ghostradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutAndMoreAppsTest {

	/**
	 * A single key-down event for the back key, reused by tests in this class to ask a screen to
	 * leave.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	@Config(qualifiers = "w640dp-h360dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aboutScreenShowsTitleAndTextAndBackFinishes() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertNotNull(((ImageView) about.findViewById(R.id.ivTitle)).getDrawable());
		TextView text = about.findViewById(R.id.tvAbout);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
		DisplayMetrics metrics = about.getResources().getDisplayMetrics();
		// At w640dp with xxhdpi (density 3) the width is 1920 pixels, so the expected size is
		// (int) (48 * 1920 / 1080) = 85 pixels, give or take 1.
		assertEquals((int) (48f * metrics.widthPixels / 1080f), text.getTextSize(), 1f);
		ScrollView scroll = (ScrollView) text.getParent();
		scroll.scrollTo(0, text.getHeight());
		// ScrollView clamps scrollTo to its range, so after scrolling past the end the visible
		// bottom edge must line up with the text's last line.
		assertEquals(text.getBottom(), scroll.getScrollY() + scroll.getHeight());

		about.dispatchKeyEvent(BACK);
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutMenuSharesOpensMoreAppsAndRates() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		shadowOf(about).clickMenuItem(R.id.menu_sharefriends);
		// The started intent is a chooser, and the share intent sits inside it under EXTRA_INTENT.
		Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(about.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(about).clickMenuItem(R.id.menu_moreapps);
		// Each menu click is checked before the next one, so the queue hands back the intent from
		// that click.
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		shadowOf(about).clickMenuItem(R.id.menu_rateapp);
		assertEquals(about.getString(R.string.app_marketlink), shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void aboutScreenDrawsTitleAgainWhenBack() {
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
		ImageView title = controller.get().findViewById(R.id.ivTitle);
		controller.pause().stop();
		// Once stopped, the screen has cleared its title image; after restart it must hold a fresh
		// bitmap that has not been recycled.
		assertNull(title.getDrawable());
		controller.restart().start().resume();
		assertFalse(((BitmapDrawable) title.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void moreAppsLoadsPageAndFallsBackOffline() throws Exception {
		MoreGamesActivity moreApps = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
		WebView browser = moreApps.findViewById(R.id.wvBrowser);
		String page = moreApps.getString(R.string.app_moreappsbydeveloper);
		assertEquals(page, shadowOf(browser).getLastLoadedUrl());

		WebViewClient client = shadowOf(browser).getWebViewClient();
		// Reporting a failed host lookup for the page itself should make the screen switch to the
		// bundled offline page.
		client.onReceivedError(browser, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
		assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
		// open throws if the asset is missing, so this proves the offline page is really packaged.
		moreApps.getAssets().open("html/offline.html").close();
		assertEquals(moreApps.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());

		moreApps.dispatchKeyEvent(BACK);
		assertTrue(moreApps.isFinishing());
	}

	@Test
	public void moreAppsOpenedWhileQuittingLeavesBackToTheDefault() {
		Intent quitting = new Intent(RuntimeEnvironment.getApplication(), MoreGamesActivity.class).putExtra("QuitApp", true);
		MoreGamesActivity moreApps = Robolectric.buildActivity(MoreGamesActivity.class, quitting).setup().get();
		// With the QuitApp extra, back must be reported as handled and still leave the screen
		// unfinished.
		assertTrue(moreApps.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertFalse(moreApps.isFinishing());
	}
}
