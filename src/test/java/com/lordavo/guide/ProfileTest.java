/*
 * These tests drive the guide's profile screens through their own views against the shared
 * StubServer, then check both what the screen shows and what the server's member record now holds.
 * Each test makes a fresh member, signs in with TestSupport.startSignedIn and moves between
 * screens by clicking views of whichever fragment sits in fragment_container. The helpers run the
 * main looper after each click until the new screen's progress bar is hidden. A dialog counts as
 * an answer only if it is not the dialog that was showing before the action and is not the
 * "updating" dialog. Image picks are answered with a PNG that is registered on the content
 * resolver.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavo.guide.fragment.BonusPointListFragment;
import com.lordavo.guide.fragment.ChangePwdFragment;
import com.lordavo.guide.fragment.PersonalInfoDetailFragment;
import com.lordavo.guide.fragment.PersonalInfoFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.stub.StubServer;
import com.tencent.tauth.Tencent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** Profile and photo, detail with bonus and social binding, bonus list, password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	static StubServer server;
	/**
	 * Replaced by every test that signs in; the helpers below read the current screen through it.
	 */
	LordavoGuideMainActivity main;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	/**
	 * A new member with an unused mobile and the password "abc12345" in the form Crypto.encrypt
	 * gives, which the password tests type as the old password and compare against m.password.
	 */
	StubServer.Member guide() {
		return server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
	}

	/** Signs in and opens the profile from the landing screen's button, as a guide does. */
	PersonalInfoFragment openProfile(StubServer.Member m) throws Exception {
		// The cast fails with ClassCastException if the landing button opens anything other than
		// the profile.
		main = TestSupport.startSignedIn(m);
		return (PersonalInfoFragment) click(R.id.iv_coach_no_event_personal_info);
	}

	/**
	 * Every lookup goes through the fragment currently in the container, so after a navigation the
	 * same helpers address the new screen without being told.
	 */
	Fragment top() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	Fragment click(int id) throws Exception {
		top().getView().findViewById(id).performClick();
		// The wait ends once the new top fragment has a view and either has no R.id.pb or it is
		// hidden, so the caller sees the screen after its data arrived; a screen that never loads
		// fails after TestSupport's 20 s limit.
		TestSupport.waitFor(() -> top().getView() != null && (view(R.id.pb) == null || !view(R.id.pb).isShown()));
		return top();
	}

	/**
	 * Throws NullPointerException if the top fragment has no view yet, which is why click waits
	 * for getView() first.
	 */
	View view(int id) {
		return top().getView().findViewById(id);
	}

	/**
	 * The id names a compound label field; the text goes into its inner et_label_edittext, not the
	 * outer view.
	 */
	void type(int labelEditText, String s) {
		((EditText) view(labelEditText).findViewById(R.id.et_label_edittext)).setText(s);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * The dialog that was latest before the action is remembered so an older, still-showing dialog
	 * is not mistaken for the answer; if the action shows no new dialog, the wait times out.
	 */
	AlertDialog alertAfter(Runnable action) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// the detail's "Saving" dialog is not an answer
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !main.getString(R.string.updating).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Reads the message through the shadow and throws NullPointerException for a dialog that has
	 * none.
	 */
	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void press(AlertDialog d, int which) {
		// Idling afterwards runs the button's handler and any fragment change it posts before the
		// caller's next assertion.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view that opens the image source list, picks the gallery and answers with a new picture. */
	void pickImage(int id) throws Exception {
		// The first item of the source list is taken as the gallery choice.
		AlertDialog sources = alertAfter(() -> view(id).performClick());
		shadowOf(sources).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The app must wrap its pick in a chooser; the result is sent back for that same intent.
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// A 300 × 400 picture; the first test expects the stored copy at 1200 × 1600, the same 3:4
		// shape scaled by 4.
		BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// nanoTime makes each URI distinct, so the two ID photos picked in fillDetail each get
		// their own stream supplier.
		Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(png.toByteArray()));
		// Delivers the pick to the activity's result handling as the gallery would; idling lets
		// the handler read the URI.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileShowsGuideDataAndUploadsNewPhoto() throws Exception {
		StubServer.Member m = guide();
		m.info.put("nickname", "Ann");
		// The 20 points go in with true; the bonus list test adds 5 with false and sees 15, so
		// false takes points off (20 − 5 = 15).
		server.addPoints(m.id, "Welcome", 20, true, false);
		openProfile(m);
		assertEquals("Ann", text(R.id.tv_pi_nickname));
		assertEquals(m.mobile, text(R.id.tv_pi_mobile));
		assertEquals("20 points", text(R.id.tv_pi_bonus_point));

		pickImage(R.id.rl_pi_profile_image);
		// Waits until the server has stored an image name and the app's login info holds a URL
		// ending in it, so the upload and the app's refresh have both finished.
		TestSupport.waitFor(() -> !m.info.get("profile_image").isEmpty()
				&& main.getLoginInfo().guide_info.profile_image.endsWith(m.info.get("profile_image")));
		String url = main.getLoginInfo().guide_info.profile_image;
		// The URL must be plain http, the scheme whose traffic the test routes through the stub.
		assertTrue(url, url.startsWith("http://"));
		// the app sends the picture as a JPEG scaled to 1200 px wide
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.image(url)));
		assertEquals(1200, stored.getWidth());
		// The height follows from the 3:4 shape: 400 × 1200 / 300 = 1600.
		assertEquals(1600, stored.getHeight());
		assertNotNull(((ImageView) view(R.id.iv_pi_profile)).getDrawable());

		// the profile opened again loads the new photo from the URL the server gave
		main.onBackPressed();
		// Back returns to the landing screen; reopening the profile must fetch the picture again
		// for the drawable to appear.
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.iv_coach_no_event_personal_info);
		TestSupport.waitFor(() -> ((ImageView) view(R.id.iv_pi_profile)).getDrawable() != null);

		view(R.id.btn_logout).performClick();
		// Logout finishes the activity; afterwards the server no longer knows the token and the
		// login screen was started.
		TestSupport.waitFor(() -> main.isFinishing());
		assertNull(server.memberByToken(m.token));
		assertEquals(LoginRegistrationActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Fills every required field of the detail screen through its own views. */
	void fillDetail() throws Exception {
		// Each field is typed through its label view so the detail screen reads it as a guide's
		// input.
		type(R.id.let_coach_nick_name, "Ann");
		type(R.id.let_coach_real_name, "Ann Lee");
		// Picking the female icon is what stores gender "F".
		view(R.id.iv_gender_female).performClick();
		type(R.id.let_coach_email, "ann@example.com");
		type(R.id.let_coach_id, "110101199001011234");
		pickImage(R.id.iv_coach_id_pic1);
		pickImage(R.id.iv_coach_id_pic2);
		// Positions 4 and 1 are what give "Guangdong" and "Shenzhen" in the assertions below, so
		// they depend on the order of the lists.
		chooseFromList(R.id.tv_province, 4);
		chooseFromList(R.id.tv_city, 1);
		// Clicking the skill entry with view id 1 toggles it on (stored as skill_id "1"); a second
		// click turns it off again, as detailChecksRequiredFieldsBeforeSending does.
		view(R.id.text_selection_skills).findViewById(1).performClick();
		type(R.id.let_coach_emergency_contact, "Bob Lee");
		type(R.id.let_coach_emergency_contact_mobile, "13912345678");
		// These two fields take their text through the input dialog, not typing, so they use
		// textInput instead of type.
		textInput(R.id.let_coach_other_skill, "Rope rescue");
		textInput(R.id.let_coach_cv, "Ten years in the mountains");
	}

	/** The field opens a text input dialog whose save fills it. */
	void textInput(int labelEditText, String s) {
		// Assumes the dialog this click opens is the latest one; tv_header_right is its save
		// button.
		view(labelEditText).findViewById(R.id.et_label_edittext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_text_input)).setText(s);
		d.findViewById(R.id.tv_header_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void chooseFromList(int id, int position) throws Exception {
		// The province and city choices are alert dialogs holding a ListView with id listview; the
		// row is picked by position.
		AlertDialog d = alertAfter(() -> view(id).performClick());
		ListView lv = (ListView) d.findViewById(R.id.listview);
		shadowOf(lv).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savingDetailStoresFieldsAndPaysTheBonusOnce() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		// Configure.skill_array is loaded in the background; the test waits for it so the skill
		// entry fillDetail clicks exists.
		TestSupport.waitFor(() -> Configure.skill_array != null);
		// The not-finished mark shows while the detail is incomplete and turns INVISIBLE once it
		// is saved.
		assertEquals(View.VISIBLE, view(R.id.iv_pi_not_finish).getVisibility());
		click(R.id.rl_pi_more_profile);
		assertTrue(top() instanceof PersonalInfoDetailFragment);
		fillDetail();
		AlertDialog saved = alertAfter(() -> view(R.id.btn_update).performClick());
		assertEquals(main.getString(R.string.coach_detail_update_success), message(saved));
		assertEquals("Ann", m.info.get("nickname"));
		assertEquals("Ann Lee", m.info.get("name"));
		assertEquals("F", m.info.get("gender"));
		assertEquals("ann@example.com", m.info.get("email"));
		assertEquals("110101199001011234", m.info.get("id_number"));
		assertEquals("Guangdong", m.info.get("province"));
		assertEquals("Shenzhen", m.info.get("city"));
		assertEquals("1", m.info.get("skill_id"));
		assertEquals("Bob Lee", m.info.get("emergency_name"));
		assertEquals("13912345678", m.info.get("emergency_phone"));
		assertEquals("Ten years in the mountains", m.info.get("experience"));
		assertEquals("Rope rescue", m.info.get("other_skill"));
		assertNotNull(server.image(m.info.get("id_image_1")));
		assertNotNull(server.image(m.info.get("id_image_2")));
		// The bonus is requested only after the update's answer, so it is awaited separately
		// before the dialog is closed.
		TestSupport.waitFor(() -> m.bonusPaid);
		press(saved, DialogInterface.BUTTON_POSITIVE);
		assertTrue(top() instanceof PersonalInfoFragment);
		// A new member had no points, so the 100 shown is the completion bonus alone.
		assertEquals("100 points", text(R.id.tv_pi_bonus_point));
		assertEquals(View.INVISIBLE, view(R.id.iv_pi_not_finish).getVisibility());

		// saving again, now with an address abroad, stores it and pays nothing more
		click(R.id.rl_pi_more_profile);
		// the stored ID photos come back from the server
		TestSupport.waitFor(() -> ((ImageView) view(R.id.iv_coach_id_pic1)).getDrawable() != null
				&& ((ImageView) view(R.id.iv_coach_id_pic2)).getDrawable() != null);
		type(R.id.let_coach_nick_name, "Annie");
		// Choosing the foreign district swaps province and city for a free address, which stores
		// oversea "1" and clears province to "".
		view(R.id.tv_district_foreign).performClick();
		((EditText) view(R.id.et_foreign_address)).setText("1 Queen St, Auckland");
		AlertDialog again = alertAfter(() -> view(R.id.btn_update).performClick());
		assertEquals(main.getString(R.string.coach_detail_update_success), message(again));
		press(again, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Annie", m.info.get("nickname"));
		assertEquals("1", m.info.get("oversea"));
		assertEquals("1 Queen St, Auckland", m.info.get("location"));
		assertEquals("", m.info.get("province"));
		// Still one ledger entry after the second save: the completion bonus was not paid twice.
		assertEquals(1, m.points.size());

		BonusPointListFragment list = (BonusPointListFragment) click(R.id.rl_pi_bonus_point);
		TestSupport.waitFor(() -> ((ListView) view(R.id.lv_bonus_points)).getCount() == 1);
		assertTrue(TestSupport.visibleText(list.getView()).contains("Profile completed"));
		// The list's total includes only the completion bonus, 100.
		assertTrue(text(R.id.tv_total_bonus_points).startsWith("100"));
	}

	@Test
	public void bindingQqStoresItOnlyWhenTheStandInSignsIn() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		click(R.id.rl_pi_more_profile);
		// no QQ on the phone: the sign-in is cancelled and nothing is bound
		view(R.id.iv_coach_qq).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast());
		assertTrue(m.social.isEmpty());

		// Makes the QQ sign-in succeed as this id; the finally block clears it because the setting
		// is static and would leak into later tests.
		Tencent.setSignedInUser("qq-" + m.id, "qq-token");
		try {
			AlertDialog d = alertAfter(() -> view(R.id.iv_coach_qq).performClick());
			assertEquals(main.getString(R.string.socialmedia_reg_success), message(d));
		} finally {
			Tencent.setSignedInUser(null, null);
		}
		// The same id must end up both on the server and in the app's login info.
		assertEquals("qq-" + m.id, m.social.get("qq"));
		assertEquals("qq-" + m.id, main.getLoginInfo().guide_info.social_media_qq);
	}

	@Test
	public void changePasswordShowsServerErrorThenChangesItAndSignsInAgain() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		click(R.id.rl_pi_edit_password);
		assertTrue(top() instanceof ChangePwdFragment);
		type(R.id.let_old_pwd, "wrong123");
		type(R.id.let_new_pwd, "new12345");
		type(R.id.let_new_pwd_confirm, "new12345");
		AlertDialog d = alertAfter(() -> view(R.id.btn_update).performClick());
		// The server's error text is shown as it comes.
		assertEquals("Old password incorrect", message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);

		// Only the old password is retyped; the new and confirm fields keep "new12345" from the
		// first try.
		type(R.id.let_old_pwd, "abc12345");
		d = alertAfter(() -> view(R.id.btn_update).performClick());
		assertEquals(main.getString(R.string.profile_update_password_success), message(d));
		assertEquals(Crypto.encrypt("new12345"), m.password);
		// A changed password ends the old session on the server, and the app clears its stored
		// token too.
		assertNull(server.memberByToken(m.token));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertNull(Preferences.getToken(main));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginRegistrationActivity.class.getName(), next.getComponent().getClassName());

		// the new password signs in on the login screen the app opened
		LoginRegistrationActivity login = Robolectric.buildActivity(LoginRegistrationActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.et_login_reg_mobile_num)).setText(m.mobile);
		((EditText) login.findViewById(R.id.et_login_reg_password)).setText("new12345");
		login.findViewById(R.id.tv_login_reg_login).performClick();
		TestSupport.waitFor(() -> login.isFinishing());
		assertEquals(LordavoGuideMainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The stored token must equal the member's token as the server holds it after this
		// sign-in.
		assertEquals(m.token, Preferences.getToken(login));
	}

	@Test
	public void backAfterAnUnsavedEditAsksAndNoLeavesWithoutSaving() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		click(R.id.rl_pi_more_profile);
		type(R.id.let_coach_nick_name, "Zed");
		AlertDialog ask = alertAfter(() -> view(R.id.iv_header_left).performClick());
		assertEquals(main.getString(R.string.pi_not_yet_saved_msg), message(ask));
		// The unsaved-changes dialog's negative button reads "No" and leaves without saving.
		assertEquals("No", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(top() instanceof PersonalInfoFragment);
		// A new member's nickname is "" on the server, so this shows "Zed" was never sent.
		assertEquals("", m.info.get("nickname"));

		// without an edit, back leaves at once, also after typing on the password screen
		click(R.id.rl_pi_edit_password);
		// Typing on the password screen does not count as an unsaved edit: back leaves without
		// asking.
		type(R.id.let_old_pwd, "abc");
		view(R.id.iv_header_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.rl_pi_more_profile);
		view(R.id.iv_header_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(top() instanceof PersonalInfoFragment);
	}

	/**
	 * Validation errors are written to tv_error at once on the click, with no dialog, so the text
	 * is read without idling the looper.
	 */
	String errorOnUpdate() {
		view(R.id.btn_update).performClick();
		return text(R.id.tv_error);
	}

	@Test
	public void passwordChecksStopAtTheFirstProblemAndSendNothing() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		click(R.id.rl_pi_edit_password);
		// The checks run in this order, each stopping at the first missing or wrong field.
		assertEquals(main.getString(R.string.profile_no_old_pw), errorOnUpdate());
		type(R.id.let_old_pwd, "abc12345");
		assertEquals(main.getString(R.string.profile_no_new_pw), errorOnUpdate());
		type(R.id.let_new_pwd, "abcdefgh");
		assertEquals(main.getString(R.string.profile_no_new_confirm_pw), errorOnUpdate());
		type(R.id.let_new_pwd_confirm, "abcdefgi");
		assertEquals(main.getString(R.string.profile_no_and_confirm_not_the_same), errorOnUpdate());
		type(R.id.let_new_pwd_confirm, "abcdefgh");
		// An all-letter "abcdefgh" fails the format check, while "new12345" passes it in the test
		// above.
		assertEquals(main.getString(R.string.profile_new_pw_wrong_format), errorOnUpdate());
		// After idling, the unchanged password and the still-valid token show that no request was
		// sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Crypto.encrypt("abc12345"), m.password);
		assertEquals(m, server.memberByToken(m.token));
	}

	@Test
	public void detailChecksRequiredFieldsBeforeSending() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		TestSupport.waitFor(() -> Configure.skill_array != null);
		click(R.id.rl_pi_more_profile);
		AlertDialog d = alertAfter(() -> view(R.id.btn_update).performClick());
		// An empty form stops at the nickname first.
		assertEquals(main.getString(R.string.coach_detail_nickname_missing), message(d));
		// Each error dialog is closed before the next try so only the new one is showing.
		d.dismiss();
		fillDetail();
		// "ann@" fails the email check; "12345" below fails the emergency mobile check.
		type(R.id.let_coach_email, "ann@");
		d = alertAfter(() -> view(R.id.btn_update).performClick());
		assertEquals(main.getString(R.string.coach_detail_email_format_error), message(d));
		d.dismiss();
		type(R.id.let_coach_email, "ann@example.com");
		type(R.id.let_coach_emergency_contact_mobile, "12345");
		d = alertAfter(() -> view(R.id.btn_update).performClick());
		assertEquals(main.getString(R.string.coach_detail_emergency_contact_mobile_error), message(d));
		d.dismiss();
		// no skill chosen
		view(R.id.text_selection_skills).findViewById(1).performClick();
		d = alertAfter(() -> view(R.id.btn_update).performClick());
		assertEquals(main.getString(R.string.coach_detail_skills_missing), message(d));
		// Nothing reached the server: the nickname is still "" and no bonus was paid.
		assertEquals("", m.info.get("nickname"));
		assertFalse(m.bonusPaid);
	}

	@Test
	public void bonusListShowsTheLedgerAndFiltersByDescription() throws Exception {
		StubServer.Member m = guide();
		server.addPoints(m.id, "Welcome", 20, true, false);
		server.addPoints(m.id, "Gift shop", 5, false, false);
		openProfile(m);
		assertEquals("15 points", text(R.id.tv_pi_bonus_point));
		click(R.id.rl_pi_bonus_point);
		ListView lv = (ListView) view(R.id.lv_bonus_points);
		TestSupport.waitFor(() -> lv.getCount() == 2);
		assertEquals("15 points", text(R.id.tv_total_bonus_points));
		((EditText) view(R.id.et_bonus_point_search)).setText(" GIFT ");
		view(R.id.iv_bonus_search).performClick();
		// The count is read straight after the click, so filtering happens on the main thread
		// without a request.
		assertEquals(1, lv.getCount());
		assertEquals("Gift shop", ((ObjectClass.BonusPointItem) lv.getItemAtPosition(0)).description);
		((EditText) view(R.id.et_bonus_point_search)).setText("zzz");
		AlertDialog d = alertAfter(() -> view(R.id.iv_bonus_search).performClick());
		assertEquals(main.getString(R.string.bonus_points_search_no_result), message(d));
		// When nothing matches, a dialog says so and the list is hidden.
		assertEquals(View.INVISIBLE, lv.getVisibility());
	}

	@Test
	public void qqIdBoundToAnotherGuideShowsTheServerErrorAndStaysUnbound() throws Exception {
		StubServer.Member other = guide();
		// Another guide already holds this QQ id, so the server refuses to bind it a second time.
		other.social.put("qq", "qq-taken");
		StubServer.Member m = guide();
		openProfile(m);
		click(R.id.rl_pi_more_profile);
		Tencent.setSignedInUser("qq-taken", "qq-token");
		try {
			AlertDialog d = alertAfter(() -> view(R.id.iv_coach_qq).performClick());
			assertEquals("This account is already bound to another user", message(d));
		} finally {
			Tencent.setSignedInUser(null, null);
		}
		// Neither the server nor the app's login info binds the id after the refusal.
		assertTrue(m.social.isEmpty());
		assertNull(main.getLoginInfo().guide_info.social_media_qq);
	}
	@Test
	public void profileOpenedAfterALoginErrorShowsTheError() throws Exception {
		main = TestSupport.startSignedIn(guide());
		// what the profile's refresh stores when the server refuses the session
		ObjectClass.LoginResultObject refused = new ObjectClass.LoginResultObject();
		refused.error = "Invalid token";
		// With an error in the login info, opening the profile shows that error instead of the
		// profile.
		main.setLoginInfo(refused);
		AlertDialog d = alertAfter(() -> view(R.id.iv_coach_no_event_personal_info).performClick());
		assertEquals("Invalid token", message(d));
	}

	@Test
	public void leavingTheDetailWhileItsRefreshWaitsDropsTheAnswer() throws Exception {
		StubServer.Member m = guide();
		openProfile(m);
		TestSupport.waitFor(() -> Configure.skill_array != null);
		Fragment detail = click(R.id.rl_pi_more_profile);
		fillDetail();
		view(R.id.btn_update).performClick();
		// Requests started from here on wait until the latch is counted down.
		CountDownLatch go = LoginTest.holdTasks();
		// Right after the click the latest dialog is the "updating" one, taken before it closes.
		AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.updating), message(saving));
		// the update is stored; its answer starts the bonus and refresh requests, held behind the latch
		TestSupport.waitFor(() -> !saving.isShowing());
		main.onBackPressed();
		// getActivity() returns null once the detail has been removed from the activity.
		TestSupport.waitFor(() -> detail.getActivity() == null);
		// Releasing the held requests now makes their answers arrive after the detail is gone.
		go.countDown();
		// the profile's own refresh is answered after those
		TestSupport.waitFor(() -> !view(R.id.pb).isShown());
		assertTrue(top() instanceof PersonalInfoFragment);
		// The update was stored even though its later answers came back to a detached screen; the
		// test passes only if those answers are dropped without failing.
		assertEquals("Ann", m.info.get("nickname"));
	}
}
