/*
 * Starts the app from MainActivity against the harness's server, starts whatever activity
 * MainActivity asks for, and saves a 480 by 800 picture of it to target/start.png, printing the
 * class and the file path.
 */
package com.ellanex.fieldnet.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ellanex.fieldnet.android.app.MainActivity;

/**
 * The start (README: mvn test -Dtest=Start): the stand-in server runs, MainActivity starts under
 * Robolectric, the activity that it opens is started, named and drawn to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Fn3Harness {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		final Intent[] next = new Intent[1];
		waitFor("the activity that MainActivity opens", new Condition() {
			public boolean holds() {
				// The started intent is read from the application's shadow, and the class to build
				// is resolved from its component name, so any next screen is accepted.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, next[0]).setup().get();
		idle();
		View root = activity.getWindow().getDecorView().getRootView();
		// The decor view is measured and laid out by hand at the bitmap's size, so the drawing
		// covers exactly 480 by 800 pixels. The native graphics mode lets the canvas receive real
		// pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		// FileOutputStream fails if the target directory does not exist.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + type.getName() + "; screen: " + file.getAbsolutePath());
	}
}
