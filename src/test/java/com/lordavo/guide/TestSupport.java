/*
 * Helpers shared by the tests: one stub backend per class copy with the app's HTTP and HTTPS
 * traffic routed to it, unique mobile numbers, and waits that run Robolectric's main looper while
 * the app's background tasks finish. runSplash builds the splash, advances its timers and returns
 * the intent it started; startSignedIn stores a session in Preferences first so that intent leads
 * to the main screen. visibleText gathers what a person would read from a view tree.
 */
package com.lordavo.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.main.SplashScreenActivity;
import com.lordavo.guide.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shared by the tests: one stub backend for the JVM, reached through the proxy setting, and helpers that run
 * the app's main looper while its AsyncTasks talk to the stub.
 */
public class TestSupport {

	/**
	 * Created on the first startServer call and reused by every later test class in the same copy.
	 */
	static StubServer server;
	/**
	 * Only grows, so each call in this copy gets a different count.
	 */
	static int mobiles = 0;

	/** Starts the stub backend once and points the app's HTTP traffic at it (call from @BeforeClass). */
	public static StubServer startServer() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		// each graphics mode has its own copy of this class and its server
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tlsProxyPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
		return server;
	}

	/** A mobile number no other test has used, in the form the app accepts. */
	public static String newMobile() {
		// The count plus a time-based part keeps numbers apart across runs: count 3 and nanoTime %
		// 1000 = 421 give 3 + 4210000, so "13904210003", eleven digits.
		return String.format("139%08d", ++mobiles + (int) (System.nanoTime() % 1000) * 10000);
	}

	/** Runs the main looper until the condition holds (the app's tasks finish on background threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Twenty seconds; past that the test fails with an AssertionError instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idling runs what background threads posted to the main thread; the short sleep gives
			// them time to get further.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs anything posted while the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** AppApplication has the background list and every image it names (the app fetches them at start). */
	public static boolean backgroundsLoaded() {
		// Equal sizes mean every image named in both lists has been fetched; the isEmpty check
		// keeps an empty registration list from counting as loaded.
		return AppApplication.bgList != null && !AppApplication.alRegBGs.isEmpty()
				&& AppApplication.alRegBGs.size() == AppApplication.bgList.alRegistration.size()
				&& AppApplication.alCalBGs.size() == AppApplication.bgList.alCalendar.size();
	}

	/** Lets the splash screen run its fade, as the phone would, and returns the activity it starts. */
	public static Intent runSplash(Intent start) throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, start).setup().get();
		// Advancing the looper clock by five seconds fires the splash's delayed steps without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		// Null if the splash finished without starting anything.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Stores a guide's session as a previous sign-in would and starts the app to its main screen. */
	public static LordavoGuideMainActivity startSignedIn(StubServer.Member member) throws Exception {
		// Turning the opening guide off and storing token and guide ID make the splash go straight
		// to the main screen.
		Preferences.setShowOpening(RuntimeEnvironment.getApplication(), false);
		Preferences.setToken(RuntimeEnvironment.getApplication(), member.token);
		Preferences.setGuideID(RuntimeEnvironment.getApplication(), member.id);
		Intent next = runSplash(null);
		LordavoGuideMainActivity main = Robolectric.buildActivity(LordavoGuideMainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The texts a person sees in the view tree. */
	public static String visibleText(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE, including GONE, adds nothing, and its children are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Each non-empty text is added on its own line, depth first in child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(visibleText(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
