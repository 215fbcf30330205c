/*
 * Drives the login activity's fragments with clicks and typed text against one shared StubServer,
 * then checks error labels, alerts, toasts, saved preferences and the server's members. Each test
 * opens the login screen through the splash with openLogin, acts through helpers that click and
 * then wait, and reaches the main screen with mainScreen, which builds LordavoGuideMainActivity
 * from the intent the finishing login screen started. reset runs before and after every test to
 * clear static sign-in state. The server lives for the whole class, so every test takes a fresh
 * number from TestSupport.newMobile to avoid clashing with earlier members.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lordavo.guide.dialog.BrowserDialog;
import com.lordavo.guide.fragment.CalendarEventsFragment;
import com.lordavo.guide.fragment.ForgetPwdFragment;
import com.lordavo.guide.fragment.LandingCoachNoEventFragment;
import com.lordavo.guide.fragment.LoginRegistrationFragment;
import com.lordavo.guide.fragment.RegistrationFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.share.WeiboHelper;
import com.lordavo.guide.stub.StubServer;
import com.lordavo.guide.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

/** Phone sign-in, registration, forgotten password, social sign-in and logout, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Members are added with Crypto.encrypt(PW), the form the registration test expects the server
	 * to store.
	 */
	static final String PW = "abc12345";
	static StubServer server;
	/**
	 * Kept so mainScreen can destroy the finished screen and socialSignIn can pause and resume it.
	 */
	ActivityController<LoginRegistrationActivity> loginController;
	LoginRegistrationActivity login;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	/** Each test is a new run of the app: no signed-in stand-in users, no static state of an earlier run. */
	@Before
	@After
	public void reset() throws Exception {
		// With no signed-in users, the QQ and Weibo buttons end in their cancel toasts, which
		// socialSignIn relies on.
		Tencent.setSignedInUser(null, null);
		SsoHandler.setSignedInUser(null, null);
		WXAPIFactory.setSignedInUser(null);
		// a WeChat sign-in that failed at sendReq leaves this set (see WXEntryActivity)
		LoginRegistrationActivity.wechatLogin = false;
		AppApplication.bgList = null;
		// the Weibo helper lives as long as the process, and the saved Weibo session with it
		Field weibo = WeiboHelper.class.getDeclaredField("instance");
		weibo.setAccessible(true);
		weibo.set(null, null);
	}

	@Test
	public void phoneSignIn() throws Exception {
		String mobile = TestSupport.newMobile();
		StubServer.Member guide = server.addMember(mobile, Crypto.encrypt(PW));
		openLogin();
		assertTrue(showsRegBackground(R.id.rl_login_reg_bg));
		click(R.id.tv_login_reg_login);
		// Checks come in order: missing number, then number format ("12345" is too short), then
		// missing password, all on the same label.
		assertEquals(str(R.string.login_no_mobile_num), text(R.id.tv_login_reg_incorrect_pwd));
		type(R.id.et_login_reg_mobile_num, "12345");
		click(R.id.tv_login_reg_login);
		assertEquals(str(R.string.mobile_num_error), text(R.id.tv_login_reg_incorrect_pwd));
		type(R.id.et_login_reg_mobile_num, mobile);
		click(R.id.tv_login_reg_login);
		assertEquals(str(R.string.login_no_pwd), text(R.id.tv_login_reg_incorrect_pwd));
		// A wrong password reaches the server, whose refusal comes as an alert while the login
		// screen stays open.
		signIn(mobile, "abc54321");
		assertEquals("Incorrect password", answerAlert());
		assertFalse(login.isFinishing());

		signIn(mobile, PW);
		assertTrue(mainScreen() instanceof LandingCoachNoEventFragment);
		assertEquals(guide.token, Preferences.getToken(app()));
		assertEquals(guide.id, Preferences.getGuideID(app()));
		// the password went over https
		assertFalse(server.plainHttp.contains("member/login"));

		// a guide with an activity opens on the calendar; the number is filled in from the last sign-in
		server.addActivity(guide.id, "Hike", "2030-01-02", "2030-01-02", true);
		// Opening the login screen again clears the token, yet the number from the last sign-in is
		// still filled in.
		openLogin();
		assertEquals(mobile, text(R.id.et_login_reg_mobile_num));
		type(R.id.et_login_reg_password, PW);
		click(R.id.tv_login_reg_login);
		assertTrue(mainScreen() instanceof CalendarEventsFragment);
		assertTrue(Preferences.getHasCreatedActivity(app()));
	}

	@Test
	public void registration() throws Exception {
		String mobile = TestSupport.newMobile();
		openLogin();
		click(R.id.tv_login_reg_register);
		assertTrue(top() instanceof RegistrationFragment);
		assertTrue(showsRegBackground(R.id.rl_reg_bg));
		// Asking for a code with an empty number is refused locally before any request.
		click(R.id.tv_reg_send_sms);
		assertEquals(str(R.string.reg_mobile_missing), text(R.id.tv_reg_error));
		type(R.id.et_reg_mobile_num, mobile);
		// Waits until the button shows the countdown, which means the server has answered with a
		// code.
		sendCode(R.id.tv_reg_send_sms);

		// One press with nothing but the number shows the password error and also the SMS and
		// terms errors at once.
		click(R.id.tv_reg_done);
		assertEquals(str(R.string.profile_no_new_pw), text(R.id.tv_reg_error));
		assertTrue(shown(R.id.tv_reg_sms_error) && shown(R.id.tv_reg_tnc_not_check));
		type(R.id.et_reg_pwd, PW);
		// The confirmation differs only in its last character, enough for the mismatch error.
		type(R.id.et_reg_pwd_confirm, "abc12346");
		click(R.id.tv_reg_done);
		assertEquals(str(R.string.two_password_not_match), text(R.id.tv_reg_error));

		click(R.id.tv_reg_tnc);
		BrowserDialog tnc = (BrowserDialog) ShadowDialog.getLatestDialog();
		assertEquals(Configure.API_GET_TNC,
				shadowOf((WebView) tnc.findViewById(R.id.wv_browser)).getLastLoadedUrl());
		// The page is also fetched directly; the "\\A" delimiter makes the scanner return the
		// whole stream as one token.
		InputStream page = new URL(Configure.API_GET_TNC).openStream();
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Terms and Conditions"));
		tnc.dismiss();

		type(R.id.et_reg_pwd_confirm, PW);
		// Ticks the terms box; registration needs it together with a matching password and the
		// server's code.
		click(R.id.iv_tnc);
		type(R.id.et_reg_sms, server.lastSmsCode(mobile));
		click(R.id.tv_reg_done);
		assertTrue(mainScreen() instanceof LandingCoachNoEventFragment);
		assertEquals(server.member(mobile).token, Preferences.getToken(app()));
		assertEquals(Crypto.encrypt(PW), server.member(mobile).password);

		// the number is taken now
		openLogin();
		click(R.id.tv_login_reg_register);
		type(R.id.et_reg_mobile_num, mobile);
		// This time the server refuses at the code request, before any password is typed.
		click(R.id.tv_reg_send_sms);
		assertEquals("This mobile number is already registered", answerAlert());
	}

	@Test
	public void forgottenPassword() throws Exception {
		String mobile = TestSupport.newMobile();
		server.addMember(mobile, Crypto.encrypt(PW));
		openLogin();
		click(R.id.tv_login_reg_forget_pwd);
		assertTrue(top() instanceof ForgetPwdFragment);
		// stray spaces, which the checks ignore: the trimmed number and password are sent
		type(R.id.et_forget_pwd_mobile_num, " " + mobile + " ");
		sendCode(R.id.tv_forget_pwd_send_sms);
		type(R.id.et_forget_pwd_sms, server.lastSmsCode(mobile));
		// Only the new password has a trailing space; the pair still matches because both are
		// trimmed.
		type(R.id.et_forget_pwd_new_pwd, "new12345 ");
		type(R.id.et_forget_pwd_new_pwd_confirm, "new12345");
		click(R.id.tv_forget_pwd_done);
		assertEquals(str(R.string.reset_pwd_success_msg), answerAlert());
		assertTrue(top() instanceof LoginRegistrationFragment);
		assertEquals(Crypto.encrypt("new12345"), server.member(mobile).password);

		// The old password no longer works once the reset has gone through.
		signIn(mobile, PW);
		assertEquals("Incorrect password", answerAlert());
		signIn(mobile, "new12345");
		assertTrue(mainScreen() instanceof LandingCoachNoEventFragment);
	}

	@Test
	public void socialSignIn() throws Exception {
		StubServer.Member known = server.addMember(TestSupport.newMobile(), Crypto.encrypt(PW));
		known.social.put("qq", "qq-known");
		openLogin();
		// cancelled: no QQ, no Weibo, no WeChat on this phone
		click(R.id.iv_login_reg_qq);
		assertEquals("QQ Login Cancelled", ShadowToast.getTextOfLatestToast());
		click(R.id.iv_login_reg_weibo);
		assertEquals("Cancelled!", ShadowToast.getTextOfLatestToast());
		click(R.id.iv_login_reg_wechat);
		// startedWeChat builds the entry activity from the intent the click started; with no
		// WeChat user it finishes at once.
		assertTrue(startedWeChat().isFinishing());
		// the user turns WeChat's sign-in down: its reply (no code) ends the sign-in, with no token request
		LoginRegistrationActivity.wechatLogin = true;
		Intent denied = new Intent().putExtra("_wxapi_sendauth_resp_token", (String) null)
				.putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_USER_CANCEL);
		// Requests are held while the reply activity runs and released after it has finished; the
		// flag must be cleared afterwards.
		CountDownLatch go = holdTasks();
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, denied).setup().get().isFinishing());
		go.countDown();
		assertFalse(LoginRegistrationActivity.wechatLogin);
		// WeChat gives a code, but its token exchange (WeChat's own server) is offline here
		WXAPIFactory.setSignedInUser("wx-code");
		click(R.id.iv_login_reg_wechat);
		// Each call takes the next started intent, so the second entry activity built here is the
		// one handling the reply.
		startedWeChat();
		final WXEntryActivity reply = startedWeChat();
		TestSupport.waitFor(() -> reply.isFinishing());
		// Pausing and resuming is the return from WeChat; afterwards no activity is started and
		// the login fragment stays on top.
		loginController.pause().resume();
		TestSupport.waitFor(() -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(top() instanceof LoginRegistrationFragment);

		// a QQ user the server knows signs in
		Tencent.setSignedInUser("qq-known", "qq-token");
		click(R.id.iv_login_reg_qq);
		assertTrue(mainScreen() instanceof LandingCoachNoEventFragment);
		assertEquals(known.token, Preferences.getToken(app()));

		// an unknown Weibo user registers with the social data
		SsoHandler.setSignedInUser("wb-new", "wb-token");
		openLogin();
		click(R.id.iv_login_reg_weibo);
		TestSupport.waitFor(() -> top() instanceof RegistrationFragment);
		assertFalse(shown(R.id.et_reg_pwd));
		String mobile = TestSupport.newMobile();
		type(R.id.et_reg_mobile_num, mobile);
		sendCode(R.id.tv_reg_send_sms);
		type(R.id.et_reg_sms, server.lastSmsCode(mobile));
		click(R.id.iv_tnc);
		click(R.id.tv_reg_done);
		assertTrue(mainScreen() instanceof LandingCoachNoEventFragment);
		assertEquals("wb-new", server.member(mobile).social.get("weibo"));
	}

	@Test
	public void logout() throws Exception {
		StubServer.Member guide = server.addMember(TestSupport.newMobile(), Crypto.encrypt(PW));
		String token = guide.token;
		final LordavoGuideMainActivity main = TestSupport.startSignedIn(guide);
		main.findViewById(R.id.iv_coach_no_event_personal_info).performClick();
		// The logout button exists only once the personal info screen has opened.
		TestSupport.waitFor(() -> main.findViewById(R.id.btn_logout) != null);
		main.findViewById(R.id.btn_logout).performClick();
		TestSupport.waitFor(() -> main.isFinishing());
		assertEquals(LoginRegistrationActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(Preferences.getToken(app()));
		// The server drops the old token and the splash again leads to the login screen.
		assertNull(server.memberByToken(token));
		assertEquals(LoginRegistrationActivity.class.getName(),
				TestSupport.runSplash(null).getComponent().getClassName());
	}

	@Test
	public void savedWeiboTokenSignsInOnTheNextLoginScreen() throws Exception {
		StubServer.Member known = server.addMember(TestSupport.newMobile(), Crypto.encrypt(PW));
		known.social.put("weibo", "wb-known");
		SsoHandler.setSignedInUser("wb-known", "wb-token");
		// The second pass opens a fresh login screen in the same process, where the Weibo session
		// kept from the first pass must sign the same member in again.
		for (int i = 0; i < 2; i++) {
			openLogin();
			click(R.id.iv_login_reg_weibo);
			assertTrue(mainScreen() instanceof LandingCoachNoEventFragment);
			assertEquals(known.token, Preferences.getToken(app()));
		}
	}

	@Test
	public void registrationRefusals() throws Exception {
		String mobile = TestSupport.newMobile();
		openLogin();
		click(R.id.tv_login_reg_register);
		type(R.id.et_reg_mobile_num, mobile);
		sendCode(R.id.tv_reg_send_sms);
		String code = server.lastSmsCode(mobile);
		click(R.id.tv_reg_send_sms); // no new code while the countdown runs
		assertEquals(code, server.lastSmsCode(mobile));
		type(R.id.et_reg_pwd, PW);
		type(R.id.et_reg_pwd_confirm, PW);
		click(R.id.iv_tnc);
		// A code with an extra digit is refused by the server with an alert.
		type(R.id.et_reg_sms, code + "9");
		click(R.id.tv_reg_done);
		assertEquals("Invalid verification code", answerAlert());
		server.addMember(mobile, Crypto.encrypt("xyz12345")); // taken meanwhile
		type(R.id.et_reg_sms, code);
		click(R.id.tv_reg_done);
		assertEquals("This mobile number is already registered", answerAlert());
		assertTrue(top() instanceof RegistrationFragment);
		// The refused registration left the member added in the meantime as it was.
		assertEquals(Crypto.encrypt("xyz12345"), server.member(mobile).password);
	}

	@Test
	public void forgottenPasswordRefusals() throws Exception {
		String mobile = TestSupport.newMobile();
		openLogin();
		click(R.id.tv_login_reg_forget_pwd);
		// Seven digits fail the local format check, so no request is sent.
		type(R.id.et_forget_pwd_mobile_num, "1391234");
		click(R.id.tv_forget_pwd_send_sms);
		assertEquals(str(R.string.reg_mobile_format_error), text(R.id.tv_forget_pwd_mobile_num_error));
		type(R.id.et_forget_pwd_mobile_num, mobile);
		click(R.id.tv_forget_pwd_send_sms);
		assertEquals("This mobile number is not registered", answerAlert());
		// After the refusal the button shows its label again instead of a countdown.
		assertEquals(str(R.string.reg_send_sms), text(R.id.tv_forget_pwd_send_sms));

		server.addMember(mobile, Crypto.encrypt(PW));
		sendCode(R.id.tv_forget_pwd_send_sms);
		// Both the code and the confirmation are wrong, but the local mismatch check comes first,
		// so the server's refusal is seen only after the confirmation is fixed.
		type(R.id.et_forget_pwd_sms, server.lastSmsCode(mobile) + "9");
		type(R.id.et_forget_pwd_new_pwd, "new12345");
		type(R.id.et_forget_pwd_new_pwd_confirm, "new12346");
		click(R.id.tv_forget_pwd_done);
		assertEquals(str(R.string.two_password_not_match), text(R.id.tv_forget_pwd_format_error));
		type(R.id.et_forget_pwd_new_pwd_confirm, "new12345");
		click(R.id.tv_forget_pwd_done);
		assertEquals("Invalid verification code", answerAlert());
		assertTrue(top() instanceof ForgetPwdFragment);
		assertEquals(Crypto.encrypt(PW), server.member(mobile).password);
	}

	@Test
	public void leavingRegistrationOrResetWhileItsRequestRunsDropsTheAnswer() throws Exception {
		String mobile = TestSupport.newMobile();
		// The member exists, so the code request on registration would be refused with an alert if
		// its answer were not dropped.
		server.addMember(mobile, Crypto.encrypt(PW));
		openLogin();
		click(R.id.tv_login_reg_register);
		type(R.id.et_reg_mobile_num, mobile);
		leaveBeforeTheAnswer(R.id.tv_reg_send_sms, mobile);
		// Back on the login screen the reset screen is filled in; its one-digit code never reaches
		// a check because the request is left too.
		click(R.id.tv_login_reg_forget_pwd);
		type(R.id.et_forget_pwd_mobile_num, mobile);
		type(R.id.et_forget_pwd_sms, "1");
		type(R.id.et_forget_pwd_new_pwd, "new12345");
		type(R.id.et_forget_pwd_new_pwd_confirm, "new12345");
		leaveBeforeTheAnswer(R.id.tv_forget_pwd_done, mobile);
	}

	@Test
	public void leavingResetBeforeTheBackgroundsLoadDropsItsListener() throws Exception {
		openLogin();
		// With the list emptied the reset screen has no background to show; the loaded list is put
		// back only after leaving it.
		ArrayList<Bitmap> loaded = AppApplication.alRegBGs;
		AppApplication.alRegBGs = new ArrayList<Bitmap>();
		click(R.id.tv_login_reg_forget_pwd);
		login.onBackPressed();
		TestSupport.waitFor(() -> top() instanceof LoginRegistrationFragment);
		AppApplication.alRegBGs = loaded;
		((AppApplication) app()).notifyGlobalStateChange("regBG");
		assertTrue(showsRegBackground(R.id.rl_login_reg_bg));
	}

	// ---- driving the screens ----

	/** Leaves the screen while its request waits; a sign-in sent next is answered after that request. */
	void leaveBeforeTheAnswer(int button, String mobile) throws Exception {
		// The latch goes first so the click's request queues behind it; the back press then leaves
		// the screen before any answer.
		CountDownLatch go = holdTasks();
		Fragment screen = top();
		v(button).performClick();
		login.onBackPressed();
		// Waits until the left fragment is detached, so its answer arrives with no activity.
		TestSupport.waitFor(() -> screen.getActivity() == null);
		go.countDown();
		// Requests run one at a time, so this sign-in is answered after the dropped one; an alert
		// from that one would make answerAlert return its message instead of "Incorrect password".
		signIn(mobile, "abc54321");
		assertEquals("Incorrect password", answerAlert());
	}

	/** Holds the app's requests (they run one at a time) until the latch opens, as a slow network would. */
	static CountDownLatch holdTasks() {
		CountDownLatch go = new CountDownLatch(1);
		// AsyncTask.execute runs tasks one after another by default, so every request queued after
		// this one waits until the latch opens.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		return go;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The login screen as the splash opens it for a phone with no session. */
	void openLogin() throws Exception {
		// every background, so that none is still loading when the test ends and drops the list
		TestSupport.waitFor(TestSupport::backgroundsLoaded);
		// Turning the opening off and clearing the token sends the splash straight to the login
		// screen.
		Preferences.setShowOpening(app(), false);
		Preferences.setToken(app(), null);
		Intent next = TestSupport.runSplash(null);
		assertEquals(LoginRegistrationActivity.class.getName(), next.getComponent().getClassName());
		loginController = Robolectric.buildActivity(LoginRegistrationActivity.class, next).setup();
		login = loginController.get();
	}

	/** The WeChat entry activity as the last start asked for it. */
	WXEntryActivity startedWeChat() {
		return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	void signIn(String mobile, String pw) throws Exception {
		type(R.id.et_login_reg_mobile_num, mobile);
		type(R.id.et_login_reg_password, pw);
		click(R.id.tv_login_reg_login);
	}

	/** Asks for the SMS code and waits for the countdown on the button. */
	void sendCode(final int button) throws Exception {
		click(button);
		// The countdown reads like "00 : 59"; any other text keeps the wait going.
		TestSupport.waitFor(() -> text(button).matches("\\d\\d : \\d\\d"));
	}

	/** Waits for the login screen to open the main screen (the finished login screen goes) and returns its first fragment. */
	Fragment mainScreen() throws Exception {
		TestSupport.waitFor(() -> login.isFinishing());
		// Destroying the finished login screen runs its teardown before the main screen is built.
		loginController.destroy();
		Intent next = shadowOf(login).getNextStartedActivity();
		LordavoGuideMainActivity main = Robolectric.buildActivity(LordavoGuideMainActivity.class, next).setup().get();
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Waits for an alert, presses its button and returns its message. */
	String answerAlert() throws Exception {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null" instead of throwing.
		String msg = String.valueOf(shadowOf(d).getMessage());
		// Pressing the positive button closes the alert so a later alert can be told apart.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		return msg;
	}

	Fragment top() {
		return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	View v(int id) {
		return login.findViewById(id);
	}

	void type(int id, String s) {
		((EditText) v(id)).setText(s);
	}

	void click(int id) throws Exception {
		v(id).performClick();
		TestSupport.waitFor(() -> true);
	}

	String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	boolean showsRegBackground(int id) {
		Drawable d = v(id).getBackground();
		// True only for a bitmap background taken from alRegBGs; a colour or a bitmap not in the
		// list gives false.
		return d instanceof BitmapDrawable && AppApplication.alRegBGs.contains(((BitmapDrawable) d).getBitmap());
	}

	boolean shown(int id) {
		return v(id).getVisibility() == View.VISIBLE;
	}

	static String str(int id) {
		return app().getString(id);
	}
}
