/*
 * The app's start in its host: Robolectric starts the launcher activity that the manifest names,
 * as a phone would, and the run prints what came up (the screen's views and the dialog it opens)
 * and draws the screen to target/start-screen.png. README: mvn -B test -Dtest=StartAppTest
 */
package de.lanrotro.ghostradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * NATIVE graphics mode makes Robolectric draw with real Android graphics, so the draw call below
 * puts actual pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void launcherStartsMainScreenWithConsentDialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the launcher activity that the manifest declares. Without
		// one it is null, and the next line throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the named class is not an Activity, before any
		// activity is built.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible. The views are laid
		// out and any dialog opened on the way exists afterwards.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Started " + launcher.getName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		print(content, "  ");
		// This is the last dialog shown. If the activity opens none, it is null, and the print
		// below fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
			+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");

		View screen = activity.getWindow().getDecorView();
		// The size comes from the layout done by setup(). A zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream creates no directories, so target must exist under the working
		// directory.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn to target/start-screen.png");

		// The assertions come after printing and drawing, so the output appears even when one
		// fails.
		assertEquals(MainActivity.class, launcher);
		assertNotNull(((ImageView) activity.findViewById(R.id.ivButtonStart)).getDrawable());
		// The message is checked against the string resource, not literal text.
		assertEquals(context.getString(R.string.dialog_acceptcookies_question), shadowOf(dialog).getMessage());
	}

	/**
	 * The walk is depth first and adds two spaces per level. A child of content prints with four
	 * spaces, a grandchild with six.
	 */
	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		// Only an ImageView that holds a drawable reports its laid-out size in pixels.
		String shows = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " (image " + view.getWidth() + "x" + view.getHeight() + ")" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + shows);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
