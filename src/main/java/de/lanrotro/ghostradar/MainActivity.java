/*
 * Runs the main menu screen. On creation it counts app starts in shared preferences and asks for
 * cookie consent until the user accepts; declining closes the screen. On the 10th, 20th and 30th
 * start it asks for a rating, and on other starts it checks for new apps at most once a day while
 * online. On every resume it measures the display and rebuilds the title image and six text
 * buttons as bitmaps, scaled against a 1080-pixel-wide reference, with touch listeners that redraw
 * each button in pressed or released colors. onStop detaches and recycles most of those bitmaps,
 * so onResume must redraw them before the screen shows again; the activity's lifecycle callbacks
 * are also passed on to MyAdManager.
 */
package de.lanrotro.ghostradar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.ghostradar.helper.MyAdManager;
import de.lanrotro.ghostradar.helper.MyHelper;
import de.lanrotro.ghostradar.helper.MyNewAppsChecker;

public class MainActivity extends Activity {

	/**
	 * Log tag shared by every log call in this class.
	 */
	private static final String APP_TAG = "de.lanrotro.ghostradar";
	
	/**
	 * Start time in whole seconds since the epoch, cast to int and taken once when the activity is
	 * constructed; onCreate stores it as the first and last start time and compares it against the
	 * last new-apps check.
	 */
	private final Integer timeNow = (int) ( System.currentTimeMillis() / 1000 );
	private float 			displayScale;
	private int 			displayWidth;
	private int 			displayHeight;
	/**
	 * Replaced with a fresh instance on every onResume, so this initial object is only a
	 * placeholder until then.
	 */
	private DisplayMetrics 	displayMetrics = new DisplayMetrics();
	private Typeface 		layoutFontFace;
	
	/**
	 * The new-apps check runs only when (last check + this delay) <= timeNow. For example, with a
	 * last check at 1000 and timeNow at 87400, 87400 <= 87400, so the check runs; at 87399 it
	 * would not.
	 */
	private static final int newAppCheckDelay = 86400; // in secs; 1d = 1 x 24 x 60 x 60 = 86400 s.
	
	/**
	 * Hex colors that drawButton passes to Color.parseColor. The Up pair draws released buttons
	 * and the Down pair pressed ones; the first color of each pair is used for both the border and
	 * the text, the second for the inner fill.
	 */
	private String layoutButtonUpColor 		= "#378E3C";
	private String layoutButtonDownColor 	= "#C8E6C9";
	private String layoutButtonUpBgcolor 	= "#000000";
	private String layoutButtonDownBgcolor 	= "#000000";
	
	/**
	 * Assigned in onResume and set back to null in onStop, so they hold valid views only between
	 * those calls.
	 */
	private ImageView ivTitle = null;
	private ImageView buttonStart = null;
	private ImageView buttonPreferences = null;
	private ImageView buttonMoreApps = null;
	private ImageView buttonAbout = null;
	private ImageView buttonRate = null;
	private ImageView buttonExit = null;
	
	/**
	 * Holds the activity so the anonymous listeners can build Intents, because inside a listener
	 * "this" refers to the listener, not the activity.
	 */
	private Context context = this;
	/**
	 * Built when the field is initialised, before onCreate runs, and given this activity; each
	 * lifecycle override below forwards to it.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this call has to stay
    	// ahead of setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title
		super.onCreate(savedInstanceState);
    
		Log.i(MainActivity.APP_TAG, "onCreate MainActivity");
    
		setContentView(R.layout.main_activity);
       	
       	MyHelper myHelper = new MyHelper(this);
       	// AdManager
       	this.myAdManager.initAdTypes[0] = true;
       	// initAdTypes[0] is set before onCreate is called on the manager, so the flag is in place
       	// when it initialises.
       	this.myAdManager.onCreate();
       	
       	// Check prefernce data
       	SharedPreferences prefs = this.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
       	// Missing keys fall back to 0 or false, so on the very first run the counter is 0, there
       	// are no timestamps and consent is not yet given.
       	int prefsStartCounter = prefs.getInt("appStartCounter", 0);         // start counter (app starts)
       	int prefsStartFirst = prefs.getInt("appStartFirst", 0);             // timestamp first app start
       	int prefsLastNewAppCheck = prefs.getInt("appLastNewMsg", 0);        // timestamp last new-apps message check
        boolean prefsAcceptCookies = prefs.getBoolean("appAcceptCookies", false);       
       	
       	// Incremented before it is saved, so the first run stores 1, and the rate check below sees
       	// the new value.
       	prefsStartCounter++;
       	
       	SharedPreferences.Editor prefEditor = prefs.edit();
       	prefEditor.putInt("appStartCounter", prefsStartCounter);
       	// The first-start timestamp is written only when none is stored yet (0 or less), so later
       	// starts keep the original value.
       	if( prefsStartFirst <= 0 ) {
       		prefEditor.putInt("appStartFirst", this.timeNow);
       	}
       	prefEditor.putInt("appStartLast", this.timeNow);
       	// apply writes in the background; the checks below use the local variables read above, not
       	// the stored values.
       	prefEditor.apply();
       	
       	// The consent dialog appears on every start until Yes is chosen. Yes saves the flag and
       	// loads the ad; Exit dismisses the dialog and finishes the activity.
       	if(	prefsAcceptCookies == false ) {
   			AlertDialog.Builder dlgExit = new AlertDialog.Builder(this);
   			dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
   			dlgExit.setTitle(getResources().getString(R.string.app_name));
   			dlgExit.setMessage(getResources().getString(R.string.dialog_acceptcookies_question));
               
   			dlgExit.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
   				@Override
   				public void onClick(DialogInterface dialog, int id) {
   					// save to preferences
   					SharedPreferences.Editor prefEdit = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
   					// Once this is saved, later starts take the else branch and load the ad
   					// without asking.
   					prefEdit.putBoolean("appAcceptCookies",true);
   					prefEdit.apply();
   					// start ad
   					myAdManager.loadAd(0); 
   					// close dialog
   					dialog.dismiss();
			    }
   			});
        
   			dlgExit.setNegativeButton(getResources().getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();
				    finish();
			    }
		    });
   			AlertDialog dialog = dlgExit.create();
		    dialog.show();
       	} else {
       		myAdManager.loadAd(0);
       	}
       	
       	// The rating prompt appears only on exactly the 10th, 20th or 30th start. Because the
       	// new-apps check is an else-if, it is skipped on those starts. With a counter of 20 only
       	// the rating prompt shows; with 21, a network connection and a due check, the new-apps
       	// request runs instead.
       	if( ( prefsStartCounter == 10 || prefsStartCounter == 20 || prefsStartCounter == 30 ) ) {
   			AlertDialog.Builder dlgExit = new AlertDialog.Builder( this );
           dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
           dlgExit.setTitle(getResources().getString(R.string.app_name));
           dlgExit.setMessage(getResources().getString(R.string.dialog_ratemarket_question));
           dlgExit.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
			   	   // Opens the market link from resources with a VIEW intent; the same link is
			   	   // used by the Rate button and the menu.
			   	   Intent intent = new Intent("android.intent.action.VIEW", Uri.parse( getResources().getString(R.string.app_marketlink) ) );
			   	   startActivity(intent);
				   dialog.dismiss();
			    }
		   });
        
           dlgExit.setNegativeButton(getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.dismiss();
			   }
		   });
           AlertDialog dialog = dlgExit.create();
		   dialog.show();
       	// ELSE IF
       	} else if(	prefsStartCounter >= 2 &&
       				myHelper.isNetworkConnected() &&
       				(prefsLastNewAppCheck + newAppCheckDelay) <= this.timeNow) { // check time ( +1d )
       		// The request URL comes from the app_newjson string resource.
       		MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(this);
			myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson));
       	} // rate request and new apps check end
       	
    }

	@Override
	public void onResume() {
		super.onResume();
		Log.i(MainActivity.APP_TAG, "onResume MainsActivity");

		// Measured again on every resume, so a change in display size, such as after rotation, is
		// picked up before anything is drawn.
		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// Every pixel size below is written for a 1080-pixel-wide screen and multiplied by this
		// scale. On a 720-pixel-wide display the scale is about 0.667, so the 125 title margin
		// becomes 83.
		displayScale = (float)displayWidth/1080;

        // font
        try {
			// If the asset cannot be loaded, the default typeface is used instead, so drawButton
			// always has a font.
			layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		} catch (Exception e) {
			Log.e(MainActivity.APP_TAG, "Typeface.createFromAsset: " + e);
			this.layoutFontFace = Typeface.DEFAULT;
		}
        
        // APP TITLE ///////////////////////////////////////////////////////////////////
		ivTitle = (ImageView) findViewById(R.id.ivTitle);

		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves 125 scaled pixels above and below the title.
		logoParams.setMargins(0, (int)(125 * displayScale), 0, (int)(125 * displayScale)); // int left, int top, int right, int bottom
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title) ;
        // Scales the title to 980 by 98 reference pixels. On a 720-pixel-wide display (scale about
        // 0.667) that gives 653 by 65.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, (int)(980 * displayScale), (int)(98 * displayScale), true);
		ivTitle.setImageBitmap( mBitmap );
		
		ivTitle.setLayoutParams(logoParams);

		// BUTTONS /////////////////////////////////////////////////////////////////////
		this.buttonStart 			= (ImageView) findViewById(R.id.ivButtonStart);
		this.buttonPreferences 		= (ImageView) findViewById(R.id.ivButtonPreferences);
		this.buttonMoreApps 		= (ImageView) findViewById(R.id.ivButtonMoreApps);
		this.buttonAbout 			= (ImageView) findViewById(R.id.ivButtonAbout);
		this.buttonRate 			= (ImageView) findViewById(R.id.ivButtonRate);
		this.buttonExit 			= (ImageView) findViewById(R.id.ivButtonExit);
		
		// A single LayoutParams instance is shared by all six buttons, so changing it affects
		// every button.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 0, 0, (int)(60 * displayScale));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;

        // BTN "START" ///////////////////////////////////////////////////////////////////////
        this.buttonStart.setImageBitmap( this.drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), this.layoutButtonUpColor, this.layoutButtonUpBgcolor) );

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Uses the context field because "this" here would be the click listener.
            	Intent intent = new Intent(context, RadarActivity.class);
        		startActivity(intent);
            }
        });
        
        // Swaps to the pressed bitmap on ACTION_DOWN and back on UP or CANCEL. Returning false
        // lets the event continue to the view's own handling, so the click listener still fires;
        // returning true would consume the touch and stop clicks.
        this.buttonStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	buttonStart.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
	            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonStart.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
	            }
	            // Each press and release draws a new full-width bitmap; the one it replaces is not
	            // recycled here.
	            return false;
            }
        });
        this.buttonStart.setLayoutParams(buttonParams);
        
        // BTN "PREFERENCES" ///////////////////////////////////////////////////////////////////////
        this.buttonPreferences.setImageBitmap( this.drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), this.layoutButtonUpColor, this.layoutButtonUpBgcolor) );

        buttonPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, PrefsActivity.class);
        		startActivity(intent);
            }
        });

        this.buttonPreferences.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	buttonPreferences.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
	            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	            	buttonPreferences.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
	            }
	            return false;
            }
        });
        this.buttonPreferences.setLayoutParams(buttonParams);
        
        // BTN "MORE APPS" ///////////////////////////////////////////////////////////////////////
        this.buttonMoreApps.setImageBitmap( this.drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), this.layoutButtonUpColor, this.layoutButtonUpBgcolor) );

        buttonMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, MoreGamesActivity.class);
            	startActivity(intent);
            }
        });

        this.buttonMoreApps.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	buttonMoreApps.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
	            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	            	buttonMoreApps.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
	            }
	            return false;
            }
        });
        this.buttonMoreApps.setLayoutParams(buttonParams);
        
        // BTN "ABOUT" ///////////////////////////////////////////////////////////////////////
        this.buttonAbout.setImageBitmap( this.drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), this.layoutButtonUpColor, this.layoutButtonUpBgcolor) );

        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
            }
        });

        this.buttonAbout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	buttonAbout.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
	            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	            	buttonAbout.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
	            }
	            return false;
            }
        });
        this.buttonAbout.setLayoutParams(buttonParams);
	            
        // BTN "RATE" ///////////////////////////////////////////////////////////////////////
        this.buttonRate.setImageBitmap( this.drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), this.layoutButtonUpColor, this.layoutButtonUpBgcolor) );

        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Same market link as the rating prompt in onCreate.
            	Intent intent = new Intent("android.intent.action.VIEW", Uri.parse( getResources().getString(R.string.app_marketlink) ) );
            	startActivity(intent);
            }
        });

        this.buttonRate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	buttonRate.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
	            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	            	buttonRate.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
	            }
	            return false;
            }
        });
        this.buttonRate.setLayoutParams(buttonParams);
        
        // BTN "EXIT" ///////////////////////////////////////////////////////////////////////
        this.buttonExit.setImageBitmap( this.drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), this.layoutButtonUpColor, this.layoutButtonUpBgcolor) );

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The Exit button and the back key both go through the same quit dialog.
            	quitApp();
            }
        });

        this.buttonExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {
	            	buttonExit.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
	            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	            	buttonExit.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
	            }
	            return false;
            }
        });
        this.buttonExit.setLayoutParams(buttonParams);

        // AdManager ONRESUME
        this.myAdManager.onResume();
	}
	
	@Override
	public void onPause() {
        super.onPause();
        Log.i(MainActivity.APP_TAG, "onPause MainActivity");
        // AdManager ONPAUSE
        this.myAdManager.onPause();
    }
    
	@Override
    public void onStop() {
		super.onStop();
        Log.i(MainActivity.APP_TAG, "onStop MainActivity");
        // AdManager ONSTOP
        this.myAdManager.onStop();
        
        // The drawable is read first, then cleared from the view, and only then is its bitmap
        // recycled, so the view never holds a recycled bitmap. The field is set to null here and
        // found again by onResume.
        if( this.ivTitle != null ) {
        	// The cast holds because onResume fills these views only through setImageBitmap.
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivTitle.getDrawable();
			this.ivTitle.setImageBitmap(null);
			this.ivTitle.setImageDrawable(null);
        	this.ivTitle = null;
        	if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				// Checking isRecycled stops the same bitmap from being recycled twice.
				if(tmpBitmap != null && ( !tmpBitmap.isRecycled() ) ) {
					tmpBitmap.recycle();
				}
			}
       	}
        
        // The same clear-then-recycle sequence is repeated for each button that is cleaned up.
        if( this.buttonStart != null ) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.buttonStart.getDrawable();
        	this.buttonStart.setImageBitmap(null);
			this.buttonStart.setImageDrawable(null);
        	this.buttonStart = null;
        	if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && ( !tmpBitmap.isRecycled() ) ) {
					tmpBitmap.recycle();
				}
			}
        }
        
        if( this.buttonMoreApps != null ) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.buttonMoreApps.getDrawable();
        	this.buttonMoreApps.setImageBitmap(null);
			this.buttonMoreApps.setImageDrawable(null);
        	this.buttonMoreApps = null;
        	if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && ( !tmpBitmap.isRecycled() ) ) {
					tmpBitmap.recycle();
				}
			}
        }
        
        if( this.buttonRate != null ) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.buttonRate.getDrawable();
        	this.buttonRate.setImageBitmap(null);
        	this.buttonRate.setImageDrawable(null);
        	this.buttonRate = null;
        	if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && ( !tmpBitmap.isRecycled() ) ) {
					tmpBitmap.recycle();
				}
			}
		}
        
        if( this.buttonAbout != null ) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.buttonAbout.getDrawable();
        	this.buttonAbout.setImageBitmap(null);
        	this.buttonAbout.setImageDrawable(null);
        	this.buttonAbout = null;
        	if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && ( !tmpBitmap.isRecycled() ) ) {
					tmpBitmap.recycle();
				}
			}
        }
        
        if( this.buttonExit != null ) {
        	BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.buttonExit.getDrawable();
        	this.buttonExit.setImageBitmap(null);
        	this.buttonExit.setImageDrawable(null);
        	this.buttonExit = null;
        	if(tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && ( !tmpBitmap.isRecycled() ) ) {
					tmpBitmap.recycle();
				}
			}
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(MainActivity.APP_TAG, "onDestroy MainActivity");
        // AdManager ONDESTROY
        this.myAdManager.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	Log.i(MainActivity.APP_TAG, "onSaveInstanceState MainActivity");
        // AdManager ONSAVEINSTANCESTATE
        this.myAdManager.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// On restore the ad manager reads its state before the super call, the reverse of the
    	// order used when saving.
    	Log.i(MainActivity.APP_TAG, "onRestoreInstanceState MainActivity");
        // AdManager ONRESTOREINSTANCESTATE
        this.myAdManager.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Draws one button as a bitmap: width is the display width minus 110 scaled pixels and height
	 * is 120 scaled pixels, so on a 1080-pixel screen it is 970 by 120. A rounded rectangle in the
	 * border color is covered by a second one inset by 1 pixel in the fill color, which leaves a
	 * 1-pixel border. The text is then drawn centered horizontally, 72 scaled pixels high, with
	 * its baseline 84 scaled pixels down.
	 */
	public Bitmap drawButton(String string, String bordercolor, String backgroundcolor) {
		// Needs onResume to have set the display fields first; before that, width and height are 0
		// and createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(displayWidth-(int)(110 * displayScale), (int)(120 * displayScale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setTypeface(this.layoutFontFace);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor(bordercolor));
		// The corner radius of 12 is not multiplied by the scale, so corners look relatively
		// rounder on smaller screens.
		canvas.drawRoundRect(new RectF(0 ,0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);
		paint.setColor(Color.parseColor(backgroundcolor));
		canvas.drawRoundRect(new RectF(1, 1, bitmap.getWidth()-1, bitmap.getHeight()-1), 12, 12, paint);
		paint.setColor(Color.parseColor(bordercolor));
		// Alpha 200 of 255 makes the text slightly transparent, letting the fill show through.
		paint.setAlpha(200);
		paint.setTextSize((72 * displayScale));
		paint.setFakeBoldText(false);
		canvas.drawText(string, (bitmap.getWidth() / 2), (84 * displayScale), paint);
		return bitmap;
	}
	
	/**
	 * Back opens the quit dialog instead of closing the screen and returns false; every other key
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
	    switch(keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// action by my self
	        	quitApp();
	            break;
	        default:
	        	// call super implementation
	        	ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	
	/**
	 * Asks how to leave the app. Yes opens MoreGamesActivity with the QuitApp extra set to true
	 * and finishes this screen; No Thanks only finishes; Cancel just logs, because an AlertDialog
	 * button closes the dialog by itself.
	 */
	public void quitApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_quitapp));
        builder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion));
        
        /* BUTTON: MORE
        *  SHOW MORE APPS ACTIVITY
        */ 
        builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Log.d(MainActivity.APP_TAG, "load more apps (user clicked yes)");
            	Intent intent = new Intent(context, MoreGamesActivity.class);
				// The QuitApp extra tells MoreGamesActivity it was opened while quitting, unlike
				// the menu and button routes, which open it without the extra.
				intent.putExtra("QuitApp", true);
            	startActivity(intent);
            	finish();
            	// Passing 0 for both animations switches screens with no transition animation.
            	overridePendingTransition(0, 0);
            }
        });
       
        /* BUTTON: EXIT
        *  NO MORE APPS ACTIVITY, CLOSE APP
        */
        builder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface arg0, int arg1) {
        		Log.d(MainActivity.APP_TAG, "quit app");
                finish();
        	}
        });
        
        /* BUTTON: CANCEL
        *  BACK TO THIS ACITVITY, CLOSE PROMPT
        */
        builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface arg0, int arg1) {
			    Log.d(MainActivity.APP_TAG, "cancel quit");
        	}
        });
        
	    builder.show();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.defaultmenu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
            case R.id.menu_sharefriends:
            	// Shares the app link as plain text through the system chooser, so the user picks
            	// the target app.
            	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            	sharingIntent.setType("text/plain");
            	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
            	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
            	startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
                break;
            case R.id.menu_moreapps:
                Intent intent = new Intent(this, MoreGamesActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_rateapp:
            	Intent market = new Intent("android.intent.action.VIEW", Uri.parse( getResources().getString(R.string.app_marketlink)) );
            	startActivity(market);
            	break;
            default:
            	break;   	 
        }
 
        // Returns true for every item, including unknown ones, so no selection is passed on to the
        // default handling.
        return true;
    }
}
