/*
 * Runs a full-screen radar screen that, once started, spins a sweep-gradient scanner over
 * concentric rings and, every 2500 ms, updates up to three randomly spawned points that drift,
 * expire and are redrawn onto their own layer, with a tone and vibration whose strength depends on
 * whether a point just appeared. Preferences read in onCreate switch the beep, vibration, compass,
 * north marker and spawn rate. With the compass on, smoothed accelerometer and magnetometer
 * readings give a heading that rotates the points layer. onResume builds every bitmap and
 * listener, while onStop cancels the timer, animation, tone and vibration and recycles the view
 * bitmaps, so the screen must pass through onResume again before it can draw. Both click listeners
 * flip isRadarRunning first and only then call setRadarRotation and setRadarPointer, which read
 * the new value.
 */
package de.lanrotro.ghostradar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.ghostradar.helper.MyAdManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorEventListener so it can register itself with the sensor manager; its fields are
 * shared by the lifecycle callbacks, the view listeners and the timer runnable, which the handler
 * runs on the thread that created it.
 */
public class RadarActivity extends Activity implements SensorEventListener {

  private static final String APP_TAG = "de.lanrotro.ghostradar";

  private final Integer timeNow = (int) (System.currentTimeMillis() / 1000L);

  private DisplayMetrics displayMetrics = new DisplayMetrics();
  private int displayWidth;
  private int displayHeight;
  /**
   * Ratio of the real screen width to a 1080-pixel design width; every pixel size below is
   * multiplied by it, e.g. 720 px wide gives about 0.667.
   */
  private float displayScale;
  /**
   * Side of the square radar bitmaps: screen width minus 142 scaled pixels, e.g. 1080 - 142 = 938
   * at scale 1.
   */
  private int radarSize;

  private Typeface layoutFontFace;

  /**
   * Kept as hex strings because drawButton parses them; the Up pair draws the resting button, the
   * Down pair the pressed one.
   */
  private String layoutButtonUpColor = "#378E3C";
  private String layoutButtonDownColor = "#C8E6C9";
  private String layoutButtonUpBgcolor = "#000000";
  private String layoutButtonDownBgcolor = "#000000";

  private int radarCircleColor = Color.parseColor("#378E3C");
  private int radarPointColor = Color.parseColor("#66BB6A");
  private int radarNorthColor = Color.parseColor("#FF0000");

  private ImageView ivTitle = null;
  private ImageView ivRadarBackground = null;
  private ImageView ivRadarPoints = null;
  private ImageView ivRadarScanner = null;
  private ImageView ivRadarMiddlePoint = null;
  private ImageView ivButtonStartRadar = null;

  /**
   * Flipped by both click listeners; setRadarRotation, setRadarPointer and the timer runnable all
   * branch on it.
   */
  private boolean isRadarRunning;
  private RotateAnimation rotateAnimationRadar = null;
  private Timer radarPointTimer = null;
  /**
   * Time of the previous points tick in milliseconds, 0 while stopped; each tick subtracts the gap
   * since this value from every point's timeout.
   */
  private long radarTimerTick = 0;

  /**
   * Used both as the scanner's duration for one full turn and as the points timer period, so each
   * sweep gets one tick.
   */
  private final int radarRoundTime = 2500;
  //format: [0]rnd_timeout(millis), [1]pos_x, [2]pos_y, [3]speed_x, [4]speed_y
  private int radarPoints[][] = {
    {0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0}
  };
  private final Random random = new Random();

  private SensorManager sensorManager = null;
  private Sensor sensorAccelerometer;
  private Sensor sensorMagnetometer;
  /**
   * Earliest time at which the next heading may be computed; pushed 100 ms ahead only after the
   * heading has moved by a degree or more.
   */
  private long nextSensorTick = 0;
  /**
   * Low-pass filtered sensor vectors; both start at zero and creep toward the real readings over
   * many events.
   */
  private float[] sensorValueGravity = new float[3];
  private float[] sensorValueGeomagnetic = new float[3];
  private float azimuth = 0f;
  /**
   * Heading in degrees that bitmapRadarPoints rotates by; it only changes in steps of one degree
   * or more.
   */
  private float azimuthLast = 0f;

  private Vibrator vibrator = null;
  private ToneGenerator toneGenerator = null;
  /**
   * Holds the activity itself; used in the timer runnable to look up the vibrator service.
   */
  private Context context = this;

  private MyAdManager mMyAdManager = new MyAdManager(this);

  private boolean playBeep;
  private boolean doVibrate;
  private boolean useCompass;
  private boolean showCompassNorth;
  private boolean showMorePoints;

  // Activity //
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(APP_TAG, "onCreate RadarActivity");
    // The title feature must be requested before setContentView, which is why it comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.radar_activity);

    mMyAdManager.initAdTypes[0] = true;
    mMyAdManager.initAdTypes[1] = true;
    mMyAdManager.onCreate();

    //initialize preferences
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    // Beep and vibration default to on, compass, north marker and extra points to off when the
    // keys were never stored.
    playBeep = prefs.getBoolean("app_prefs_general_beep", true);
    doVibrate = prefs.getBoolean("app_prefs_general_vibrate", true);
    useCompass = prefs.getBoolean("app_prefs_general_compass", false);
    showCompassNorth = prefs.getBoolean("app_prefs_general_compassnorth", false);
    showMorePoints = prefs.getBoolean("app_prefs_general_morepoints", false);

    // Sensors are looked up only with the compass on; otherwise sensorManager stays null and
    // onResume and onPause skip registering and unregistering.
    if (useCompass) {
      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      sensorMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    mMyAdManager.loadAd(0);
    mMyAdManager.loadAd(1, 2500);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.i(APP_TAG, "onResume RadarActivity");

    // Metrics are read again on every resume so the scale and radar size follow the current screen
    // width.
    displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    displayWidth = displayMetrics.widthPixels;
    displayHeight = displayMetrics.heightPixels;
    // Float division keeps the fraction; with integer division any width below 1080 would give a
    // scale of 0.
    displayScale = (float) displayWidth / 1080;
    radarSize = (int) (displayWidth - (142 * displayScale));

    // If the font asset cannot be loaded the default typeface is used, so drawButton always has a
    // typeface.
    try {
      layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
    } catch (Exception e) {
      Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
      layoutFontFace = Typeface.DEFAULT;
    }

    // Every resume starts with the radar stopped, matching the freshly built views that carry no
    // scanner and no points.
    isRadarRunning = false;

    ivTitle = (ImageView) findViewById(R.id.ivTitle);
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    llp.setMargins(0, (int) (100 * displayScale), 0, (int) (120 * displayScale));
    llp.gravity = Gravity.CENTER_HORIZONTAL;
    Bitmap titleLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.title);
    // The title is scaled to 980 x 98 design pixels, e.g. 653 x 65 at scale 0.667.
    titleLogo = Bitmap.createScaledBitmap(titleLogo, (int) (980 * displayScale), (int) (98 * displayScale), true);
    ivTitle.setImageBitmap(titleLogo);
    ivTitle.setLayoutParams(llp);

    ivRadarBackground = (ImageView) findViewById(R.id.ivRadarBackground);
    ivRadarBackground.setImageBitmap(bitmapRadarBackground(radarSize));
    // Tapping the radar disc does the same as the start button.
    ivRadarBackground.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips the running flag; it must change before setRadarRotation and setRadarPointer,
        // which read it.
        isRadarRunning = (isRadarRunning) ? false : true;
        // Starting stores the current time as the first tick base; stopping resets it to 0 so a
        // later start begins fresh.
        radarTimerTick = (isRadarRunning) ? System.currentTimeMillis() : 0;
        setRadarRotation();
        setRadarPointer();
        // Redraws the button in resting colours with the label for the new state: Stop while
        // running, Start while stopped.
        ivButtonStartRadar.setImageBitmap(
          drawButton(
            getResources().getString(
              ((isRadarRunning) ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)
            ),
            layoutButtonUpColor,
            layoutButtonUpBgcolor));
      }
    });

    ivRadarPoints = (ImageView) findViewById(R.id.ivRadarPoints);

    ivRadarScanner = (ImageView) findViewById(R.id.ivRadarScanner);
    // The scanner stays empty until the radar starts, when setRadarRotation gives it a bitmap.
    ivRadarScanner.setImageBitmap(null);

    llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    llp.setMargins(0, (int) (90 * displayScale), 0, 0);
    llp.gravity = Gravity.CENTER_HORIZONTAL;
    ivButtonStartRadar = (ImageView) findViewById(R.id.ivButtonStartRadar);
    ivButtonStartRadar.setLayoutParams(llp);
    ivButtonStartRadar.setImageBitmap(
      drawButton(getResources().getString(
      ((isRadarRunning) ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)),
      layoutButtonUpColor,
      layoutButtonUpBgcolor
    ));
    ivButtonStartRadar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isRadarRunning = (isRadarRunning) ? false : true;
        radarTimerTick = (isRadarRunning) ? System.currentTimeMillis() : 0;
        setRadarRotation();
        setRadarPointer();
        ivButtonStartRadar.setImageBitmap(
          drawButton(getResources().getString(
            ((isRadarRunning) ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)),
          layoutButtonUpColor,
          layoutButtonUpBgcolor));
      }
    });
    // Swaps the button to pressed colours on ACTION_DOWN and back on UP or CANCEL; returning false
    // lets the view go on to handle the tap, so the click listener still fires.
    ivButtonStartRadar.setOnTouchListener(
      new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ivButtonStartRadar.setImageBitmap(
              drawButton(getResources().getString(
                ((isRadarRunning) ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)),
              layoutButtonDownColor,
              layoutButtonDownBgcolor));
          } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ivButtonStartRadar.setImageBitmap(
              drawButton(getResources().getString(
                ((isRadarRunning) ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)),
              layoutButtonUpColor,
              layoutButtonUpBgcolor));
          }
          return false;
        }
      }
    );

    ivRadarMiddlePoint = (ImageView) findViewById(R.id.ivRadarMiddlePoint);
    // The middle point is a separate full-size layer, so the rotating scanner never covers it.
    ivRadarMiddlePoint.setImageBitmap(bitmapRadarMiddlePoint(radarSize));

    // sensorManager is only set when the compass preference was on in onCreate; onPause
    // unregisters the listeners again, so they are registered only while the screen is resumed.
    if (sensorManager != null) {
      sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
      sensorManager.registerListener(this, sensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    mMyAdManager.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.i(APP_TAG, "onPause RadarActivity");
    mMyAdManager.onPause();

    // Removes both sensor registrations made in onResume in one call.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.i(APP_TAG, "onStop RadarActivity");
    mMyAdManager.onStop();

    // The timer is set to null as well as cancelled, because setRadarPointer only creates a new
    // timer when the field is null.
    if (radarPointTimer != null) {
      radarPointTimer.cancel();
      radarPointTimer = null;
    }
    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
    if (toneGenerator != null) {
      toneGenerator.release();
      toneGenerator = null;
    }
    if (rotateAnimationRadar != null) {
      rotateAnimationRadar.cancel();
      rotateAnimationRadar = null;
    }

    // Each view below is handled the same way: its drawable is fetched, the view is cleared and
    // set to null, then the bitmap is recycled unless it already was.
    BitmapDrawable tmpBitmapDrawable;
    Bitmap tmpBitmap;
    if (ivTitle != null) {
      // The drawable is read before the view is cleared; afterwards the view holds nothing and the
      // bitmap can only be reached through this local.
      tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
      ivTitle.setImageBitmap(null);
      ivTitle.setImageDrawable(null);
      ivTitle = null;
      if (tmpBitmapDrawable != null) {
        tmpBitmap = tmpBitmapDrawable.getBitmap();
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
          tmpBitmap.recycle();
        }
      }
    }
    if (ivRadarPoints != null) {
      tmpBitmapDrawable = (BitmapDrawable) ivRadarPoints.getDrawable();
      ivRadarPoints.setImageBitmap(null);
      ivRadarPoints.setImageDrawable(null);
      ivRadarPoints = null;
      if (tmpBitmapDrawable != null) {
        tmpBitmap = tmpBitmapDrawable.getBitmap();
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
          tmpBitmap.recycle();
        }
      }
    }
    if (ivRadarScanner != null) {
      tmpBitmapDrawable = (BitmapDrawable) ivRadarScanner.getDrawable();
      ivRadarScanner.setImageBitmap(null);
      ivRadarScanner.setImageDrawable(null);
      ivRadarScanner = null;
      if (tmpBitmapDrawable != null) {
        tmpBitmap = tmpBitmapDrawable.getBitmap();
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
          tmpBitmap.recycle();
        }
      }
    }
    if (ivRadarBackground != null) {
      tmpBitmapDrawable = (BitmapDrawable) ivRadarBackground.getDrawable();
      ivRadarBackground.setImageBitmap(null);
      ivRadarBackground.setImageDrawable(null);
      ivRadarBackground = null;
      if (tmpBitmapDrawable != null) {
        tmpBitmap = tmpBitmapDrawable.getBitmap();
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
          tmpBitmap.recycle();
        }
      }
    }
    if (ivButtonStartRadar != null) {
      tmpBitmapDrawable = (BitmapDrawable) ivButtonStartRadar.getDrawable();
      ivButtonStartRadar.setImageBitmap(null);
      ivButtonStartRadar.setImageDrawable(null);
      ivButtonStartRadar = null;
      if (tmpBitmapDrawable != null) {
        tmpBitmap = tmpBitmapDrawable.getBitmap();
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
          tmpBitmap.recycle();
        }
      }
    }
    if (ivRadarMiddlePoint != null) {
      tmpBitmapDrawable = (BitmapDrawable) ivRadarMiddlePoint.getDrawable();
      ivRadarMiddlePoint.setImageBitmap(null);
      ivRadarMiddlePoint.setImageDrawable(null);
      ivRadarMiddlePoint = null;
      if (tmpBitmapDrawable != null) {
        tmpBitmap = tmpBitmapDrawable.getBitmap();
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
          tmpBitmap.recycle();
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.i(APP_TAG, "onDestroy RadarActivity");
    mMyAdManager.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.i(APP_TAG, "onSaveInstanceState RadarActivity");
    mMyAdManager.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.i(APP_TAG, "onRestoreInstanceState RadarActivity");
    mMyAdManager.onRestoreInstanceState(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  // SensorEventListener //
  public void onSensorChanged(SensorEvent event) {
    // Serialises updates of the filtered vectors and the heading fields.
    synchronized (this) {
      // Each new value is 97% of the old one plus 3% of the reading, e.g. from 0 with a reading of
      // 9.8 the first step gives 0.294.
      final float alpha = (float) 0.97;

      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        sensorValueGravity[0] = alpha * sensorValueGravity[0] + (1 - alpha) * event.values[0];
        sensorValueGravity[1] = alpha * sensorValueGravity[1] + (1 - alpha) * event.values[1];
        sensorValueGravity[2] = alpha * sensorValueGravity[2] + (1 - alpha) * event.values[2];
      }

      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        sensorValueGeomagnetic[0] = alpha * sensorValueGeomagnetic[0] + (1 - alpha) * event.values[0];
        sensorValueGeomagnetic[1] = alpha * sensorValueGeomagnetic[1] + (1 - alpha) * event.values[1];
        sensorValueGeomagnetic[2] = alpha * sensorValueGeomagnetic[2] + (1 - alpha) * event.values[2];
      }

      // Between accepted heading changes the readings are still filtered, but no heading is
      // computed until 100 ms have passed.
      if (System.currentTimeMillis() >= nextSensorTick) {
        float R[] = new float[9];
        float I[] = new float[9];
        // Returns false when no rotation matrix can be built from the two vectors, and the heading
        // is then left as it was.
        boolean success = SensorManager.getRotationMatrix(R, I, sensorValueGravity, sensorValueGeomagnetic);
        if (success) {
          float orientation[] = new float[3];
          SensorManager.getOrientation(R, orientation);
          //azimuth in radians
          azimuth = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);

          //do not trigger radar redraw on each tick
          if (azimuth >= azimuthLast + 1 || azimuth <= azimuthLast - 1) {
            // Only a change of one degree or more is stored; smaller changes leave azimuthLast and
            // the throttle untouched, so the next event checks again.
            azimuthLast = azimuth;
            nextSensorTick = System.currentTimeMillis() + 100;
          }
        }
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * Builds a button image as wide as the screen minus 110 scaled pixels and 120 scaled pixels
   * high, e.g. 970 x 120 at scale 1.
   */
  public Bitmap drawButton(String string, String bordercolor, String backgroundcolor) {
    Bitmap bitmap = Bitmap.createBitmap(
      displayWidth - (int) (110 * displayScale),
      (int) (120 * displayScale),
      Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();

    paint.setTypeface(layoutFontFace);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setAntiAlias(true);

    //draw bordercolor
    paint.setColor(Color.parseColor(bordercolor));
    // The full-size rounded rectangle in the border colour shows only along the 1-pixel margin
    // left by the inset fill drawn next.
    canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);

    //draw backgroundcolor
    paint.setColor(Color.parseColor(backgroundcolor));
    canvas.drawRoundRect(new RectF(1, 1, bitmap.getWidth() - 1, bitmap.getHeight() - 1), 12, 12, paint);

    int xPos = (bitmap.getWidth() / 2);

    //draw text
    paint.setColor(Color.parseColor(bordercolor));
    // Applied after setColor because setColor replaces the alpha too; 200 of 255 makes the label
    // slightly translucent.
    paint.setAlpha(200);
    paint.setTextSize(72 * displayScale);
    paint.setFakeBoldText(false);
    // Text is centred on xPos by the CENTER alignment; 84 scaled pixels is the baseline, leaving
    // room below for descenders in the 120-pixel height.
    canvas.drawText(string, xPos, 84 * displayScale, paint);

    return bitmap;
  }

  /**
   * Draws six stroked rings spaced evenly out to the radius minus twice the stroke width.
   */
  private Bitmap bitmapRadarBackground(int radarSize) {
    Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);

    float circleCenter = (float) radarSize / 2;
    float circleBorder = 3 * displayScale;
    paint.setColor(radarCircleColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(circleBorder);

    float circleDivider = 6;
    // With radarSize 938 and scale 1: (469 - 6) / 6 is about 77.2, so the outer ring has radius
    // about 463 and stays inside the bitmap.
    float circleDiv = (circleCenter - (circleBorder * 2)) / circleDivider;
    for (int i = 1; i <= (int) circleDivider; i++)
      canvas.drawCircle(circleCenter, circleCenter, circleDiv * i, paint);

    return bitmap;
  }

  /**
   * Fills a dot at the centre with radius one twenty-fifth of the half size, about 18.8 pixels for
   * a 938 bitmap.
   */
  private Bitmap bitmapRadarMiddlePoint(int radarSize) {
    Log.d(APP_TAG, "setRadarMiddlePoint()");

    Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);

    float circleCenter = (float) radarSize / 2;
    paint.setColor(radarCircleColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(circleCenter, circleCenter, circleCenter / 25, paint);

    return bitmap;
  }

  /**
   * Fills the whole disc with a sweep gradient that runs from transparent to the ring colour
   * around the centre; rotating this bitmap gives the scanning beam.
   */
  private Bitmap bitmapRadarScanner(int radarSize) {
    Log.d(APP_TAG, "setRadarScanner()");

    Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);

    float circleCenter = (float) radarSize / 2;
    paint.setAlpha(100);
    paint.setStyle(Paint.Style.FILL);
    // A sweep gradient starts at the 3 o'clock position and runs clockwise, so the opaque end lies
    // just above that position in the unrotated bitmap.
    paint.setShader(new SweepGradient(circleCenter, circleCenter, Color.TRANSPARENT, radarCircleColor));
    RectF rectF = new RectF();
    rectF.set(0, 0, radarSize, radarSize);
    canvas.drawArc(rectF, 0, 360, true, paint);
    paint.setShader(null);
    paint.setAlpha(255);

    return bitmap;
  }

  /**
   * Redraws all live points onto a new bitmap; with the compass on, the whole layer is turned
   * against the heading so points stay fixed in the world.
   */
  private Bitmap bitmapRadarPoints(int radarSize) {
    Log.d(APP_TAG, "bitmapRadarPoints()");

    Bitmap bitmap = Bitmap.createBitmap(radarSize, radarSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);

    if (useCompass) {
      // The canvas state is saved only under the same useCompass condition under which it is
      // restored below, so save and restore stay paired.
      canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.rotate(-azimuthLast, radarSize / 2, radarSize / 2);
    }

    float circleCenter = (float) radarSize / 2;
    float radarPointRadius = circleCenter / 25;
    paint.setColor(radarPointColor);
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(200);

    for (int i = 0; i < radarPoints.length; i++) {
      // A point is drawn only while its timeout and both coordinates are at least 1, which skips
      // slots cleared to zero.
      if (radarPoints[i][0] >= 1 && radarPoints[i][1] >= 1 && radarPoints[i][2] >= 1) {
        if (isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize))
          canvas.drawCircle(radarPoints[i][1], radarPoints[i][2], radarPointRadius, paint);
      }
    }

    if (useCompass) {
      if (showCompassNorth) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(radarNorthColor);
        paint.setAlpha(255);
        // The north marker is drawn inside the rotated canvas at the top centre, so it turns with
        // the heading, e.g. a heading of 90 moves it to the left edge.
        canvas.drawCircle((float) radarSize / 2, 7.5f * displayScale, 10 * displayScale, paint);
      }
      canvas.restore();
    }

    return bitmap;
  }

  /**
   * Starts the scanner with a fresh bitmap and animation when running, or stops it and clears its
   * image when not; does nothing if the view has been released by onStop.
   */
  private void setRadarRotation() {
    Log.d(APP_TAG, "startRadarRotation()");

    if (ivRadarScanner != null) {
      if (isRadarRunning) {
        ivRadarScanner.setImageBitmap(bitmapRadarScanner(radarSize));
        if (rotateAnimationRadar != null) {
          rotateAnimationRadar.cancel();
          rotateAnimationRadar = null;
        }
        // Turns from 270 to 630 degrees, one full turn, about the view centre; the 270-degree
        // start brings the gradient's 3 o'clock seam to the top.
        rotateAnimationRadar = new RotateAnimation(270, 630, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationRadar.setInterpolator(new LinearInterpolator());
        rotateAnimationRadar.setFillAfter(true);
        rotateAnimationRadar.setRepeatMode(RotateAnimation.RESTART);
        rotateAnimationRadar.setDuration(radarRoundTime);
        rotateAnimationRadar.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimationRadar.start();
        ivRadarScanner.startAnimation(rotateAnimationRadar);
      } else {
        if (rotateAnimationRadar != null)
          rotateAnimationRadar.cancel();
        ivRadarScanner.clearAnimation();
        ivRadarScanner.setImageBitmap(null);
      }
    }
  }

  /**
   * Starts the 2500 ms points timer when running and none exists, or cancels it and clears the
   * points layer when stopped.
   */
  private void setRadarPointer() {
    Log.d(APP_TAG, "setRadarPointer()");

    if (isRadarRunning) {
      // Created on the calling thread, the UI thread for both click listeners, so posted runnables
      // can touch views that the Timer thread must not.
      final Handler handler = new Handler();

      // Guards against a second timer when the radar is started while one still exists.
      if (radarPointTimer == null) {
        Log.d(APP_TAG, "setRadarPointer(TRUE)");

        TimerTask radarPointTimerTask = new TimerTask() {
          @Override
          public void run() {
            // The timer thread only posts; all point updates, drawing and sound happen in the
            // posted runnable.
            handler.post(
              new Runnable() {
                @Override
                public void run() {
                  // The radar was stopped between scheduling and running; the stop branch has then
                  // cancelled the timer already, and a timer still left is cancelled here.
                  if (!isRadarRunning) {
                    if (radarPointTimer != null)
                      radarPointTimer.cancel();
                    radarPointTimer = null;
                  } else {
                    boolean addedRadarPoint = false;
                    long radarNowTick = System.currentTimeMillis();

                    // Skipped while the tick base is 0, i.e. before a start has stored a time.
                    if (radarTimerTick >= 1L) {
                      for (int i = 0; i < radarPoints.length; i++) {
                        // Subtracts the real elapsed time, e.g. a 6000 ms timeout drops to 3500
                        // and then 1000 over two 2500 ms ticks and is cleared on the third.
                        radarPoints[i][0] -= (int) (radarNowTick - radarTimerTick);

                        // Only a point still alive moves, by its speed per tick.
                        if (radarPoints[i][0] >= 1) {
                          radarPoints[i][1] += radarPoints[i][3];
                          radarPoints[i][2] += radarPoints[i][4];
                        }

                        // A point that has expired or drifted off the disc is zeroed, which frees
                        // its slot for a new point.
                        if (radarPoints[i][0] <= 0 || !isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                          radarPoints[i][0] = 0;
                          radarPoints[i][1] = 0;
                          radarPoints[i][2] = 0;
                          radarPoints[i][3] = 0;
                          radarPoints[i][4] = 0;
                        }
                      }
                    }

                    // Spawns with chance 3 in 10 when showMorePoints is on, otherwise 3 in 20.
                    if (random.nextInt((showMorePoints) ? 10 : 20) <= 2) {
                      Log.d(APP_TAG, "generate new RadarPoint");

                      boolean addRadarPoint = true;
                      for (int i = 0; i < radarPoints.length; i++) {
                        if (addRadarPoint) {
                          // A slot counts as free only when timeout and both coordinates are zero.
                          if (radarPoints[i][0] == 0 && radarPoints[i][1] == 0 && radarPoints[i][2] == 0) {
                            // Timeout in milliseconds from 2500 to 19999, so a point lives for at
                            // least one tick.
                            radarPoints[i][0] = random.nextInt(17500) + 2500;

                            // Coordinates fall between 25 scaled pixels and radarSize minus 25,
                            // e.g. 25 to 912 at radarSize 938.
                            radarPoints[i][1] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                            radarPoints[i][2] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                            // Draws again until the point lies inside the disc, since the range
                            // above covers the square's corners too.
                            while (!isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                              radarPoints[i][1] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                              radarPoints[i][2] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                            }
                            // Speeds run from 0 to 49 scaled pixels per tick and are never
                            // negative, so points only drift right and down.
                            radarPoints[i][3] = random.nextInt((int) (50 * displayScale));
                            radarPoints[i][4] = random.nextInt((int) (50 * displayScale));

                            // sometimes more than one point is added in the same tick
                            if (random.nextInt((showMorePoints) ? 15 : 10) <= 7)
                              addRadarPoint = false;
                            addedRadarPoint = true;
                          }
                        }
                      }
                    }

                    // The points layer is redrawn on every tick, also when nothing moved.
                    ivRadarPoints.setImageBitmap(bitmapRadarPoints(radarSize));

                    // The last tick's tone has ended; its generator is released before a new one
                    // is made.
                    if (toneGenerator != null) {
                      toneGenerator.release();
                      toneGenerator = null;
                    }

                    // Feedback in three levels: a new point gives an 80% tone for 250 ms and a 40
                    // ms vibration, a live point 60% for 100 ms and 20 ms, and an empty radar a
                    // 40% 50 ms tone without vibration.
                    if (addedRadarPoint) {
                      if (playBeep)
                        (toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME * 80 / 100))
                          .startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 250);
                      if (doVibrate) {
                        if (vibrator == null) {
                          vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                        } else
                          vibrator.cancel();
                        vibrator.vibrate(40);
                      }
                    } else {
                      // Timeouts are never left negative, so the sum is at least 1 exactly when
                      // some point is still alive.
                      int ticks = 0;
                      for (int i = 0; i < radarPoints.length; i++)
                        ticks += radarPoints[i][0];
                      if (ticks >= 1) {
                        if (playBeep)
                          (toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME * 60 / 100))
                            .startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
                        if (doVibrate) {
                          if (vibrator == null) {
                            vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                          } else
                            vibrator.cancel();
                          vibrator.vibrate(20);
                        }
                      } else {
                        if (playBeep)
                          (toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME * 40 / 100))
                            .startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                      }
                    }

                    // Becomes the base for the next tick's elapsed time.
                    radarTimerTick = radarNowTick;
                  }
                }
              }
            );
          }
        };

        radarPointTimer = new Timer();
        // The first run comes at once, then one every radarRoundTime milliseconds.
        radarPointTimer.schedule(radarPointTimerTask, 0, radarRoundTime);
      }
    } else {
      // The points layer is cleared only when a timer existed to cancel.
      if (radarPointTimer != null) {
        radarPointTimer.cancel();
        radarPointTimer = null;
        ivRadarPoints.setImageBitmap(null);
      }
    }
  }

  /**
   * Tests whether a point lies in the disc by comparing its squared distance to the centre with
   * the squared radius, e.g. at radarSize 938 the centre is 469 and (469, 0) lies exactly on the
   * edge, so it counts as inside.
   */
  private boolean isPointOnRadar(int pX, int pY, int radarSize) {
    int radarCircleX = (int) ((float) radarSize / 2);
    int radarCircleY = radarCircleX;
    return (
      (radarCircleX - pX) * (radarCircleX - pX) + (radarCircleY - pY) * (radarCircleY - pY)
        <= radarCircleX * radarCircleX
    );
  }
}
