/*
 * Follows the app's start chain in Robolectric. It builds each started activity and idles the main
 * looper for up to about three seconds while waiting for that activity to start another, and it
 * stops at the first one that starts none. It then prints the visible texts of that activity and
 * of any dialog still showing, and draws its window into a PNG.
 */
package com.jalbeza.mprms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (not a test; surefire skips Launch*):
 *   mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Launches the app's launcher activity as Android would, lets the splash run its second, follows
 * each activity the app starts, and prints what shows; the screen goes to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = null;
		while (intent != null) {
			System.out.println("START " + intent.getComponent().getClassName());
			// The class comes from the intent's component, and the intent itself is passed so that
			// the activity sees its extras.
			top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Cleared so the outer loop ends unless the new activity starts another one.
			intent = null;
			// Thirty rounds of a 100 ms real sleep plus a looper idle give each activity about
			// three seconds of wall time to start the next.
			for (int i = 0; i < 30 && intent == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(top).getNextStartedActivity();
			}
		}

		List<String> texts = new ArrayList<>();
		View decor = top.getWindow().getDecorView();
		collect(decor, texts);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only while it is showing.
		if (dlg != null && dlg.isShowing()) collect(dlg.getWindow().getDecorView(), texts);
		System.out.println("SHOWS " + top.getClass().getSimpleName() + ": " + texts);

		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		File png = new File("target/launch.png");
		// Creates target if it is missing, so the file stream can open.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREEN " + png.getAbsolutePath());
	}

	static void collect(View v, List<String> texts) {
		// A hidden view is skipped together with all its children.
		if (!v.isShown()) return;
		// Empty texts are left out of the list.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}
}
