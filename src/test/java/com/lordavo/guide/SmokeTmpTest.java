package com.lordavo.guide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.lordavo.guide.main.SplashScreenActivity;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
	@Test
	public void splash() {
		SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		System.out.println("NEXT: " + shadowOf(a).getNextStartedActivity());
	}
}
