/*
 * Two tests start the app from its splash screen with TestSupport.runSplash and check which
 * activity it opens next: the opening guide on a fresh install, then login, and the main screen or
 * login depending on the stored token. Both use the same stub backend.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.lordavo.guide.fragment.LandingCoachNoEventFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.main.OpeningScreenActivity;
import com.lordavo.guide.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the opening guide, and the start with a stored session. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static StubServer server;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void freshInstallShowsTheOpeningGuideOnceThenLogin() throws Exception {
		// AppApplication fetches the background list and every image it names (a former test's lists are
		// dropped first: they are static)
		AppApplication.bgList = null;
		// TestSupport.waitFor runs the main looper until every background the list names has been
		// fetched.
		TestSupport.waitFor(TestSupport::backgroundsLoaded);

		// No extras: a fresh start with nothing stored opens the opening guide.
		Intent next = TestSupport.runSplash(null);
		assertEquals(OpeningScreenActivity.class.getName(), next.getComponent().getClassName());
		OpeningScreenActivity opening = Robolectric.buildActivity(OpeningScreenActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) opening.findViewById(R.id.opeing_viewpager);
		int pages = pager.getAdapter().getCount();
		assertTrue(pages > 1);
		// Moves to the last page first, so the skip button is pressed there.
		pager.setCurrentItem(pages - 1);
		shadowOf(Looper.getMainLooper()).idle();
		opening.findViewById(R.id.tv_skip).performClick();
		assertEquals(LoginRegistrationActivity.class.getName(),
				shadowOf(opening).getNextStartedActivity().getComponent().getClassName());

		// the next start goes straight to login
		next = TestSupport.runSplash(null);
		// After the guide was shown once, a second start no longer opens it.
		assertEquals(LoginRegistrationActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void storedSessionOpensTheMainScreenUnknownTokenOpensLogin() throws Exception {
		// A new member whose stored session the app reuses at start.
		StubServer.Member guide = server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
		LordavoGuideMainActivity main = TestSupport.startSignedIn(guide);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof LandingCoachNoEventFragment);

		// A token the server does not know; the splash must fall back to login instead of the main
		// screen.
		Preferences.setToken(RuntimeEnvironment.getApplication(), "not-a-token");
		Intent next = TestSupport.runSplash(null);
		// Checked first so a missing start fails here with a clear message rather than a
		// NullPointerException.
		assertNotNull(next);
		assertEquals(LoginRegistrationActivity.class.getName(), next.getComponent().getClassName());
	}
}
