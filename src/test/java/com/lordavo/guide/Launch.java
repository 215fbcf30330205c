/*
 * Starts the test backend once, then launches the splash activity with the launcher intent, lets
 * the main looper run so the splash can start its next activity, and builds whatever activity that
 * intent names. The reached screen's decor view has its visible text printed and is drawn into a
 * bitmap saved as a PNG; native graphics mode gives that drawing real pixels.
 */
package com.lordavo.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lordavo.guide.main.SplashScreenActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): the stub backend, then the app launched as the phone's launcher would, through the splash
 * to the screen it reaches, which is printed with its texts and saved as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@BeforeClass
	public static void backend() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		// Advances the paused main looper by five seconds so delayed work posted within that span
		// runs; if the splash starts nothing by then, next is null and the next line throws.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The target class comes from the intent's component by reflection; asSubclass throws
		// ClassCastException if the name is not an Activity.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity reached = Robolectric.buildActivity(screen, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		View root = reached.getWindow().getDecorView();
		System.out.println("Reached: " + screen.getName());
		System.out.println(TestSupport.visibleText(root));
		// The bitmap takes the laid-out decor view's size; a zero width or height makes
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, so the target folder must exist or the
		// stream fails to open.
		FileOutputStream out = new FileOutputStream("target/launch.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as target/launch.png");
	}
}
