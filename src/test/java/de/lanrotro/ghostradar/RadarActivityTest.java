/*
 * Robolectric tests for the radar screen: starting and stopping the sweep, the timer tick that
 * ages, moves, removes and creates points and then beeps and vibrates, the compass turn, redrawing
 * after a stop, and the settings the radar follows. Tests reach private fields by reflection to
 * seed the random generator, the points and the last tick time, which makes a tick's outcome
 * fixed. Each tick is posted to the main looper from outside the test thread, so the helpers poll
 * and idle the looper until the points image appears. The screen a test opens is kept in a field
 * and torn down after each test.
 */
package de.lanrotro.ghostradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

/** At 1080 pixels wide the screen's scale is 1: the radar is 938 pixels, its centre at 469. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
	/**
	 * Also used doubled as the radar's far edge: 2 * CENTRE - 2 = 936 lies 2 pixels inside it.
	 */
	private static final int CENTRE = 469;

	private ActivityController<RadarActivity> controller;

	/** Counts the tone generators that are made and not yet released. */
	@Implements(ToneGenerator.class)
	public static class LiveToneGenerators extends ShadowToneGenerator {
		/**
		 * Static, so it carries over between tests; the test that uses it resets it to 0 first.
		 */
		static int live;

		@Implementation
		protected void __constructor__(int streamType, int volume) {
			live++;
		}

		@Implementation
		protected void release() {
			live--;
		}
	}

	@After
	public void stopRadarScreen() {
		// The null check covers a test that never opened a radar screen.
		if (controller != null) controller.pause().stop().destroy();
	}

	private RadarActivity open() {
		controller = Robolectric.buildActivity(RadarActivity.class).setup();
		return controller.get();
	}

	private static void setting(String key, boolean value) {
		// Writes the same default-preferences keys that the settings screen's check boxes use,
		// with the app_prefs_general_ prefix.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("app_prefs_general_" + key, value).commit();
	}

	private static Object field(RadarActivity radar, String name, Object value) throws Exception {
		Field field = RadarActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		// A null value means only read, so this helper cannot set a field to null.
		if (value != null) field.set(radar, value);
		return field.get(radar);
	}

	private static Bitmap shown(RadarActivity radar, int id) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) radar.findViewById(id)).getDrawable();
		// Returns null when the view has no image, for example once the screen has cleared it.
		return drawable == null ? null : drawable.getBitmap();
	}

	private static boolean labelReads(RadarActivity radar, int title) {
		// Draws the expected button with the given title and colours, then compares it pixel for
		// pixel with what the start button shows.
		return radar.drawButton(radar.getString(title), "#378E3C", "#000000").sameAs(shown(radar, R.id.ivButtonStartRadar));
	}

	/** Waits until the timer has posted its tick to the UI thread, and runs it unless told not to. */
	private static void awaitTimerTick(RadarActivity radar, boolean run) throws InterruptedException {
		// When running, it idles the looper until the points image appears. Otherwise it only
		// waits until the looper has a task pending, which means the tick was posted but has not
		// run. Either way it gives up after 500 × 10 ms.
		for (int i = 0; i < 500 && (run ? shown(radar, R.id.ivRadarPoints) == null : shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			Thread.sleep(10);
			if (run) shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** (Re)starts the sweep and runs its first tick as if the given milliseconds had passed since the last one. */
	private static void tick(RadarActivity radar, long seed, long elapsed) throws Exception {
		// Stops a running sweep first, so the click below always starts a fresh one.
		if ((Boolean) field(radar, "isRadarRunning", null)) radar.findViewById(R.id.ivButtonStartRadar).performClick();
		((Random) field(radar, "random", null)).setSeed(seed);
		radar.findViewById(R.id.ivButtonStartRadar).performClick();
		// Moving the last tick time back makes the first tick behave as if that many milliseconds
		// had passed.
		field(radar, "radarTimerTick", System.currentTimeMillis() - elapsed);
		awaitTimerTick(radar, true);
		assertNotNull(shown(radar, R.id.ivRadarPoints));
	}

	private static int lastToneMillis() {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Checks that the last tone played is of type 93 and returns its length in milliseconds.
		assertEquals(93, tones.get(tones.size() - 1).type());
		return (int) tones.get(tones.size() - 1).duration().toMillis();
	}

	@Test
	public void tapsStartAndStopTheSweep() throws Exception {
		RadarActivity radar = open();
		ImageView scanner = radar.findViewById(R.id.ivRadarScanner);
		assertNull(shown(radar, R.id.ivRadarScanner));
		assertTrue(labelReads(radar, R.string.radarscreen_buttonStartRadar_title));

		radar.findViewById(R.id.ivButtonStartRadar).performClick();
		assertNotNull(shown(radar, R.id.ivRadarScanner));
		assertTrue(scanner.getAnimation() instanceof RotateAnimation);
		// The scanner spins with a rotation that repeats without end while the radar runs.
		assertEquals(Animation.INFINITE, scanner.getAnimation().getRepeatCount());
		assertTrue(labelReads(radar, R.string.radarscreen_buttonStopRadar_title));
		awaitTimerTick(radar, true);
		assertNotNull(shown(radar, R.id.ivRadarPoints));

		// Tapping the radar background stops the sweep just as the start button does.
		radar.findViewById(R.id.ivRadarBackground).performClick();
		assertNull(shown(radar, R.id.ivRadarScanner));
		assertNull(scanner.getAnimation());
		assertNull(shown(radar, R.id.ivRadarPoints));
		assertTrue(labelReads(radar, R.string.radarscreen_buttonStartRadar_title));

		// stopped again before the first tick ran: that tick finds the radar stopped and does nothing
		radar.findViewById(R.id.ivRadarBackground).performClick();
		// Leaves the posted tick pending, so stopping the sweep next happens before it runs; the
		// idle then runs that stale tick.
		awaitTimerTick(radar, false);
		radar.findViewById(R.id.ivRadarBackground).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(radar, R.id.ivRadarPoints));
	}

	@Test
	@Config(shadows = LiveToneGenerators.class)
	public void eachTickMovesExpiresSpawnsAndSignalsPoints() throws Exception {
		// Starts the count from zero for this test's screen.
		LiveToneGenerators.live = 0;
		RadarActivity radar = open();
		Vibrator vibrator = radar.getSystemService(Vibrator.class);

		// empty radar, no new point (seed 1 draws 5): the faintest beep alone
		tick(radar, 1, 2500);
		assertEquals(50, lastToneMillis());
		assertFalse(shadowOf(vibrator).isVibrating());

		// a new point (seed 0 draws 0): the strong beep and vibration
		tick(radar, 0, 2500);
		assertEquals(250, lastToneMillis());
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
		int[][] points = (int[][]) field(radar, "radarPoints", null);
		// The first field of a new point must lie between 2500 and 20000.
		assertTrue(points[0][0] >= 2500 && points[0][0] < 20000);

		// one point lives on and moves, one expires, one drifts out of the circle
		field(radar, "radarPoints", new int[][] {
			{10000, CENTRE, CENTRE, 3, 4},
			{2000, CENTRE, CENTRE, 1, 1},
			{10000, CENTRE, 2 * CENTRE - 2, 0, 10}});
		// 3000 ms pass. The first point drops from 10000 to about 7000 and moves by (3, 4). The
		// second, with 2000 left, expires and is zeroed. The third moves from y 936 to 946, past
		// the edge at 938, and is zeroed.
		tick(radar, 1, 3000);
		points = (int[][]) field(radar, "radarPoints", null);
		// The upper bound is inclusive and the lower one allows a little extra, since real time
		// adds to the 3000 ms.
		assertTrue(points[0][0] > 6000 && points[0][0] <= 7000);
		assertEquals(CENTRE + 3, points[0][1]);
		assertEquals(CENTRE + 4, points[0][2]);
		assertEquals(0, points[1][0] + points[1][1] + points[1][2]);
		assertEquals(0, points[2][0] + points[2][1] + points[2][2]);
		assertTrue(Color.alpha(shown(radar, R.id.ivRadarPoints).getPixel(CENTRE + 3, CENTRE + 4)) > 0);
		// With one point left, the beep lasts 100 ms and the vibration 20 ms.
		assertEquals(100, lastToneMillis());
		assertEquals(20, shadowOf(vibrator).getMilliseconds());

		// each tick's tone generator is released by the next one, the last when the screen stops
		assertEquals(1, LiveToneGenerators.live);
		controller.pause().stop();
		// Stopping the screen releases the generator that the last tick left open.
		assertEquals(0, LiveToneGenerators.live);
	}

	@Test
	public void compassTurnsPointsAndNorthMarkerWithTheHeading() throws Exception {
		// Turns on the compass and the north marker before the screen opens, so it registers for
		// both sensors.
		setting("compass", true);
		setting("compassnorth", true);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);

		RadarActivity radar = open();
		assertTrue(shadowOf(sensors).hasListener(radar, accelerometer));
		assertTrue(shadowOf(sensors).hasListener(radar, magnetometer));

		// lying flat, magnetic north to the right: the phone's top points west
		// (the readings are smoothed: the first few give no heading yet)
		for (int i = 0; i < 10; i++) {
			// Gravity along z means the phone lies flat, and the field along x puts magnetic north
			// to its right.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {30, 0, 0}).build());
		}
		assertEquals(270f, (Float) field(radar, "azimuthLast", null), 1f);

		// the north marker, drawn at the top, is turned to the right edge, and so is a point
		field(radar, "radarPoints", new int[][] {{10000, CENTRE, 100, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});
		tick(radar, 1, 0);
		Bitmap points = shown(radar, R.id.ivRadarPoints);
		// Turned by the 270° heading, the marker drawn at (469, 8) lands at (930, 469) and the
		// point at (838, 469); their old places stay clear.
		assertEquals(Color.RED, points.getPixel(2 * CENTRE - 8, CENTRE));
		assertEquals(0, Color.alpha(points.getPixel(CENTRE, 8)));
		assertTrue(Color.alpha(points.getPixel(2 * CENTRE - 100, CENTRE)) > 0);
		assertEquals(0, Color.alpha(points.getPixel(CENTRE, 100)));

		controller.pause();
		// Pausing unregisters from every sensor, and resuming registers again.
		assertFalse(shadowOf(sensors).hasListener(radar));
		controller.stop().restart().start().resume();
		assertTrue(shadowOf(sensors).hasListener(radar, magnetometer));
	}

	@Test
	public void comingBackDrawsTheRadarAgainStopped() throws Exception {
		RadarActivity radar = open();
		radar.findViewById(R.id.ivButtonStartRadar).performClick();
		awaitTimerTick(radar, true);
		controller.pause().stop();
		// A stopped screen has cleared its radar background image.
		assertNull(shown(radar, R.id.ivRadarBackground));

		controller.restart().start().resume();
		int[] drawn = {R.id.ivTitle, R.id.ivRadarBackground, R.id.ivRadarMiddlePoint, R.id.ivButtonStartRadar};
		for (int id : drawn) assertFalse(shown(radar, id).isRecycled());
		// After coming back the radar is stopped: no scanner and the start label, though it was
		// running before the stop; one tap starts it again.
		assertNull(shown(radar, R.id.ivRadarScanner));
		assertTrue(labelReads(radar, R.string.radarscreen_buttonStartRadar_title));
		radar.findViewById(R.id.ivButtonStartRadar).performClick();
		assertNotNull(shown(radar, R.id.ivRadarScanner));
	}

	@Test
	public void settingsShowFiveBoxesThatTheRadarFollows() throws Exception {
		ActivityController<PrefsActivity> settings = Robolectric.buildActivity(PrefsActivity.class).setup();
		String[] keys = {"beep", "vibrate", "compass", "compassnorth", "morepoints"};
		boolean[] defaults = {true, true, false, false, false};
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference box = (CheckBoxPreference) settings.get().findPreference("app_prefs_general_" + keys[i]);
			// Beep and vibration are on by default, and the compass, north marker and extra points
			// are off.
			assertEquals(keys[i], defaults[i], box.isChecked());
		}
		((CheckBoxPreference) settings.get().findPreference("app_prefs_general_beep")).setChecked(false);
		((CheckBoxPreference) settings.get().findPreference("app_prefs_general_vibrate")).setChecked(false);
		// setChecked stores the value in the default preferences, which the radar reads when it
		// opens.
		settings.pause().stop().destroy();

		RadarActivity radar = open();
		// Seed 0 adds a point, which would normally bring the 250 ms beep and the vibration; with
		// both settings off, neither happens.
		tick(radar, 0, 2500);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		assertFalse(shadowOf(radar.getSystemService(Vibrator.class)).isVibrating());
		assertEquals(0, shadowOf(radar.getSystemService(Vibrator.class)).getMilliseconds());
	}
}
