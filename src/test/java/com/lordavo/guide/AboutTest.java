/*
 * Runs against one StubServer started for the whole class. Each test signs in a new member and
 * opens About through its button, but all tests share the server's stored comments and latest
 * version. Helpers wrap the Robolectric steps: alertAfter runs an action and waits until a new
 * alert is showing, and press clicks a dialog button and then drains the main looper so its
 * effects can be checked. Comment counts are read before each test acts instead of being assumed
 * to start at zero.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordavo.guide.dialog.WriteCommentDialog;
import com.lordavo.guide.fragment.AboutUsFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The about screen: about text, version check with the update prompt, rate us, and comments. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	static StubServer server;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	/** Signs in and opens About from the landing screen's about button, as a guide does. */
	static View openAbout() throws Exception {
		// A new mobile number on every call keeps members apart while the tests share one server.
		LordavoGuideMainActivity main = TestSupport.startSignedIn(
				server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345")));
		main.findViewById(R.id.iv_coach_no_event_about_us).performClick();
		// Draining the main looper lets the fragment change finish before the container is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof AboutUsFragment);
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
	}

	/** Runs the user's action and waits for a new alert to show; returns it. */
	static AlertDialog alertAfter(Runnable action) throws Exception {
		// The alert from before is kept, because getLatestAlertDialog keeps returning an older
		// alert until a new one appears.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		TestSupport.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog alertOnClick(View click) throws Exception {
		return alertAfter(click::performClick);
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Button handlers may post work, so the looper is drained before the caller checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog d) {
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Opens the comment dialog from About and types the text. */
	static WriteCommentDialog commentDialog(View about, String comment) {
		about.findViewById(R.id.rl_comments).performClick();
		WriteCommentDialog d = (WriteCommentDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.et_text_input)).setText(comment);
		return d;
	}

	@Test
	public void aboutShowsTheTextAndOffersAnUpdateOnlyForANewerVersion() throws Exception {
		server.setAbout("About the guide app", "Plan trips and take attendance.");
		// The screen shows V1.0 for the installed version, so a server version of "1.0" means
		// there is no update.
		server.setLatestVersion("1.0");
		View about = openAbout();
		// The about text arrives from the server after the screen opens, so the test waits for it
		// before checking.
		TestSupport.waitFor(() -> text(about, R.id.tv_about_app_content).length() > 0);
		assertEquals("About the guide app", text(about, R.id.tv_about_app_title));
		assertEquals("Plan trips and take attendance.", text(about, R.id.tv_about_app_content));
		assertEquals("V1.0", text(about, R.id.tv_app_version));
		LordavoGuideMainActivity main = (LordavoGuideMainActivity) about.getContext();

		AlertDialog same = alertOnClick(about.findViewById(R.id.rl_update));
		assertEquals(main.getString(R.string.no_update), message(same));
		press(same);
		// Confirming the no-update notice starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		server.setLatestVersion("1.2");
		// With the server at 1.2, the prompt names the new version, and confirming it opens the
		// store link.
		AlertDialog newer = alertOnClick(about.findViewById(R.id.rl_update));
		assertTrue(message(newer).contains("1.2"));
		press(newer);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Configure.getAppStoreLink(), store.getDataString());
		// Reset, because the server's latest version is shared with the other tests.
		server.setLatestVersion("1.0");

		// Rate us goes straight to the store, with no prompt.
		about.findViewById(R.id.rl_rate_us).performClick();
		store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Configure.getAppStoreLink(), store.getDataString());
	}

	@Test
	public void leavingBeforeTheVersionReplyShowsNothingLater() throws Exception {
		View about = openAbout();
		LordavoGuideMainActivity main = (LordavoGuideMainActivity) about.getContext();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		about.findViewById(R.id.rl_update).performClick();
		// The version request is already sent when back leaves About; after the wait, the latest
		// alert must still be the old one.
		main.onBackPressed();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCommentIsSentAndKeptAnEmptyOneIsNot() throws Exception {
		View about = openAbout();
		// The server keeps comments from earlier tests, so only the change in count is checked.
		int kept = server.comments.size();
		WriteCommentDialog empty = commentDialog(about, "");
		// An empty comment is rejected before anything is sent.
		AlertDialog msg = alertOnClick(empty.findViewById(R.id.btn_submit));
		assertEquals(about.getContext().getString(R.string.please_input_comment), message(msg));
		// nothing went out: a sent blank would come back as the stub's refusal alert
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(msg, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(kept, server.comments.size());
		press(msg);
		// Dismissing the notice leaves the comment dialog open for typing.
		assertTrue(empty.isShowing());

		WriteCommentDialog d = commentDialog(about, "Great app for our club");
		AlertDialog done = alertOnClick(d.findViewById(R.id.btn_submit));
		assertEquals(about.getContext().getString(R.string.comment_submit_success), message(done));
		assertEquals("Great app for our club", server.comments.get(server.comments.size() - 1));
		press(done);
		assertFalse(d.isShowing());
	}

	@Test
	public void leavingWithTextAsksFirstAndARefusedCommentKeepsTheDialog() throws Exception {
		View about = openAbout();
		String msg = about.getContext().getString(R.string.comment_not_yet_submit_msg);
		int kept = server.comments.size();
		// the stub refuses a blank comment: the failure shows and the dialog stays for a retry
		WriteCommentDialog d = commentDialog(about, "   ");
		AlertDialog fail = alertOnClick(d.findViewById(R.id.btn_submit));
		assertEquals(about.getContext().getString(R.string.comment_submit_fail), message(fail));
		press(fail);
		assertTrue(d.isShowing());

		// the back arrow with text asks; discarding closes the dialog and sends nothing
		AlertDialog ask = alertOnClick(d.findViewById(R.id.iv_header_left));
		assertEquals(msg, message(ask));
		// The negative button discards the text.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		assertEquals(kept, server.comments.size());

		// back with no text just closes
		WriteCommentDialog none = commentDialog(about, "");
		// With no text, back closes the dialog without a prompt.
		none.onBackPressed();
		assertFalse(none.isShowing());

		// back with text asks; submitting from the prompt sends it
		WriteCommentDialog again = commentDialog(about, "Please add maps");
		final AlertDialog prompt = alertAfter(again::onBackPressed);
		assertEquals(msg, message(prompt));
		// The prompt's positive button submits the typed comment.
		AlertDialog done = alertAfter(() -> press(prompt));
		assertEquals(about.getContext().getString(R.string.comment_submit_success), message(done));
		press(done);
		assertFalse(again.isShowing());
		// Exactly one comment was added in this test: the refused blank and the discarded text
		// added none.
		assertEquals(kept + 1, server.comments.size());
		assertEquals("Please add maps", server.comments.get(kept));
	}
}
