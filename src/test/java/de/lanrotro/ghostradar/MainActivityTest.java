/*
 * Robolectric tests for the start screen: the start counters and dates kept in app_prefs, the
 * consent dialog that gates the ad, the rating prompt, the new-apps check against a local HTTP
 * server, the menu buttons and the quit dialog. Tests seed app_prefs before building the activity
 * and read it back afterwards, because that file is where the activity and MyNewAppsChecker keep
 * their state. Dialogs are read through ShadowAlertDialog's latest dialog, which persists across
 * activities, so tests reset it wherever an earlier dialog could hide a missing one.
 */
package de.lanrotro.ghostradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.lanrotro.ghostradar.helper.MyNewAppsChecker;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * This is the same file name MyNewAppsChecker reads and writes, so tests can seed and check
	 * its appLastNewMsg.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	}

	/** A start after the given number of earlier ones, with the consent already given. */
	private static MainActivity start(int earlierStarts) {
		// commit writes before it returns, so setup sees the counter; the stored consent keeps the
		// consent dialog from appearing, which leaves later dialogs for the test to read.
		prefs().edit().putInt("appStartCounter", earlierStarts).putBoolean("appAcceptCookies", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns null when nothing was started, which the quit test relies on.
	 */
	private static Intent nextStarted(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as dismissing the dialog or
		// starting the next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How often the ad was asked for, as the ad stand-in logs it. */
	private static long adsLoaded() {
		// Counts the app-tag log lines ending in "ad 0 not shown", the test's measure of how many
		// times the ad was asked for. ShadowLog keeps adding lines for the whole test, so the
		// counts add up.
		return ShadowLog.getLogsForTag("de.lanrotro.ghostradar").stream().filter(log -> log.msg.endsWith("ad 0 not shown")).count();
	}

	@Test
	public void appStartCountsStarts() {
		// Seconds since the epoch, the same unit MyNewAppsChecker saves; storing it as
		// appLastNewMsg marks the check as just done, so no request goes out.
		int now = (int) (System.currentTimeMillis() / 1000);
		prefs().edit().putInt("appStartCounter", 4).putInt("appStartFirst", 1000).putInt("appLastNewMsg", now).commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		// The counter goes from 4 to 5 while the first-start time stays as seeded; the last-start
		// time is the current time within 2 seconds.
		assertEquals(5, prefs().getInt("appStartCounter", 0));
		assertEquals(1000, prefs().getInt("appStartFirst", 0));
		assertTrue(Math.abs(now - prefs().getInt("appStartLast", 0)) <= 2);

		prefs().edit().clear().commit();
		// With app_prefs empty, this start counts as the first one, so the counter becomes 1 and
		// the first-start time is set to now.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, prefs().getInt("appStartCounter", 0));
		assertTrue(Math.abs(now - prefs().getInt("appStartFirst", 0)) <= 2);
	}

	@Test
	public void consentDialogUntilAccepted() {
		MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = latestDialog();
		assertEquals(declined.getString(R.string.dialog_acceptcookies_question), message(dialog));
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Declining finishes the screen, stores no consent and requests no ad.
		assertTrue(declined.isFinishing());
		assertFalse(prefs().getBoolean("appAcceptCookies", false));
		assertEquals(0, adsLoaded());

		MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Until the user accepts, the ad is not requested.
		assertEquals(0, adsLoaded());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(accepted.isFinishing());
		assertTrue(prefs().getBoolean("appAcceptCookies", false));
		assertEquals(1, adsLoaded());

		ShadowAlertDialog.reset();
		// Resetting the counter keeps this an early start, so no start-count prompt can show the
		// dialog that must be absent. The stored consent alone decides that the ad loads straight
		// away, which makes the running total 2.
		prefs().edit().putInt("appStartCounter", 0).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(latestDialog());
		assertEquals(2, adsLoaded());
	}

	@Test
	public void ratingPromptOnTenthStart() {
		// With 9 earlier starts this is the tenth, the one that asks for a rating.
		MainActivity activity = start(9);
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.dialog_ratemarket_question), message(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent market = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(activity.getString(R.string.app_marketlink), market.getDataString());

		ShadowAlertDialog.reset();
		// The check time is set to now, so no new-apps dialog can show up; after 10 earlier
		// starts, this eleventh start must show no dialog at all.
		prefs().edit().putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).commit();
		start(10);
		assertNull(latestDialog());
	}

	@Test
	public void newAppsCheckNamesAppsAddedSinceLastCheck() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.app_newjson);
		final byte[] json = Files.readAllBytes(Paths.get("stubs/www/newapps.json"));
		final AtomicInteger requests = new AtomicInteger();
		// The server binds localhost on the resource URL's port and serves its path, so the
		// activity's request reaches this handler; it reads the reply from stubs/www relative to
		// the working directory.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url).getPort()), 0);
		server.createContext(URI.create(url).getPath(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				requests.incrementAndGet();
				// Sending the exact length lets the client read the body to its end.
				exchange.sendResponseHeaders(200, json.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(json);
				}
			}
		});
		server.start();
		try {
			// the stand-in's apps were added at 1764547200 and 1765843200: only the second is new
			prefs().edit().putInt("appLastNewMsg", 1765000000).commit();
			MainActivity activity = start(1);
			// Polls for up to 500 × 20 ms = 10 s, idling the main looper so the result that the
			// checker's thread posts with runOnUiThread gets to run.
			for (int i = 0; i < 500 && latestDialog() == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			String shown = message(latestDialog());
			// The message is passed as the failure text, so a failure shows the dialog text that
			// was actually built.
			assertTrue(shown, shown.contains("Noise Meter") && !shown.contains("Pocket Compass"));
			int saved = prefs().getInt("appLastNewMsg", 0);
			// A successful fetch saves the current time, within 5 seconds.
			assertTrue(Math.abs(System.currentTimeMillis() / 1000 - saved) <= 5);
			click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
			assertEquals(MoreGamesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

			// checked less than a day ago, and on the first start: no request
			start(1);
			// The check time is now old, but a counter of 0 makes this the first start, which
			// skips the check as well.
			prefs().edit().putInt("appLastNewMsg", 1).putInt("appStartCounter", 0).commit();
			Robolectric.buildActivity(MainActivity.class).setup();
			// Gives any request that does get sent time to reach the server before the count is
			// checked.
			Thread.sleep(300);
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedNewAppsFetchShowsAndSavesNothing() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port; closing the socket straight away leaves a port where
		// nothing listens, so the connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// A first start sends no request of its own, so the only fetch is the one below.
		MainActivity activity = start(0);
		ShadowAlertDialog.reset();
		new MyNewAppsChecker(activity).doRequest("http://localhost:" + closedPort + "/newapps.json");
		// Waits up to 100 × 50 ms for the line logged by the checker's catch block, which shows
		// the failed fetch has finished.
		for (int i = 0; i < 100 && !ShadowLog.getLogsForTag("de.lanrotro.ghostradar").toString().contains("MyNewAppsChecker"); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(latestDialog());
		// app_prefs starts empty in each test, so 0 means the failure saved no check time.
		assertEquals(0, prefs().getInt("appLastNewMsg", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mainMenuButtonsOpenTheirScreens() {
		MainActivity activity = start(0);
		ImageView start = activity.findViewById(R.id.ivButtonStart);

		// Touching down at (5, 5) should swap in the pressed image. The pixel checked sits at the
		// left edge of the middle row.
		start.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		Bitmap pressed = ((BitmapDrawable) start.getDrawable()).getBitmap();
		assertEquals(Color.parseColor("#C8E6C9"), pressed.getPixel(0, pressed.getHeight() / 2));
		start.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		// The click runs only on touch-up after the looper is idled; then the released image is
		// back and the radar screen has started.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap released = ((BitmapDrawable) start.getDrawable()).getBitmap();
		assertEquals(Color.parseColor("#378E3C"), released.getPixel(0, released.getHeight() / 2));
		assertEquals(RadarActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		activity.findViewById(R.id.ivButtonPreferences).performClick();
		assertEquals(PrefsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.findViewById(R.id.ivButtonMoreApps).performClick();
		assertEquals(MoreGamesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.findViewById(R.id.ivButtonAbout).performClick();
		assertEquals(AboutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.findViewById(R.id.ivButtonRate).performClick();
		assertEquals(activity.getString(R.string.app_marketlink), nextStarted(activity).getDataString());
		// Exit starts no screen but opens the quit dialog, identified by its title.
		activity.findViewById(R.id.ivButtonExit).performClick();
		assertEquals(activity.getString(R.string.dialog_quitapp), shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void quitDialogFromBackKey() {
		MainActivity moreApps = start(0);
		// The variable holds the start screen, named after where its Yes button leads. Back opens
		// the quit dialog, and Yes opens the more-apps screen with QuitApp set while this screen
		// finishes.
		moreApps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = nextStarted(moreApps);
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("QuitApp", false));
		assertTrue(moreApps.isFinishing());

		MainActivity noThanks = start(0);
		noThanks.quitApp();
		// The neutral button quits straight away without opening any other screen.
		click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(noThanks.isFinishing());
		assertNull(nextStarted(noThanks));

		MainActivity cancel = start(0);
		cancel.quitApp();
		// The negative button closes the dialog and keeps the screen running.
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(cancel.isFinishing());
	}

	@Test
	public void optionsMenuSharesOpensMoreAppsAndRates() {
		MainActivity activity = start(0);
		RoboMenu menu = new RoboMenu(activity);
		// RoboMenu lets onCreateOptionsMenu inflate its items without a real menu; exactly three
		// are expected.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());

		shadowOf(activity).clickMenuItem(R.id.menu_sharefriends);
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(activity.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(R.id.menu_moreapps);
		assertEquals(MoreGamesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
		assertEquals(activity.getString(R.string.app_marketlink), nextStarted(activity).getDataString());
	}

	@Test
	public void stoppedAndResumedScreenDrawsItsBitmapsAgain() {
		// Only the consent is stored, so the consent dialog stays away while the lifecycle is
		// driven.
		prefs().edit().putBoolean("appAcceptCookies", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ImageView title = activity.findViewById(R.id.ivTitle);
		controller.pause().stop();
		assertNull(title.getDrawable());

		controller.restart().start().resume();
		// The title and all six buttons must be drawn again from fresh bitmaps after the restart.
		int[] ids = {R.id.ivTitle, R.id.ivButtonStart, R.id.ivButtonPreferences, R.id.ivButtonMoreApps, R.id.ivButtonAbout, R.id.ivButtonRate, R.id.ivButtonExit};
		for (int id : ids) {
			BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
			assertNotNull(drawable);
			assertFalse(drawable.getBitmap().isRecycled());
		}
	}
}
