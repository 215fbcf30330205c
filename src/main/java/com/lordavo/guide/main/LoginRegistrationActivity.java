/*
 * Each screen is a fragment placed in one container by startFragment: the sign-in fragment is the
 * base, added with false as the second argument, and the forgotten-password and registration
 * fragments are added with true. onLastFragment finishes the activity. A WeChat login leaves the
 * app: getWechatLogin sets the static flag and opens WXEntryActivity. When this activity resumes,
 * it takes the result from the static field once, clears it, and passes it to the sign-in fragment
 * if that fragment is showing.
 */
package com.lordavo.guide.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.base.BaseFragmentActivity;
import com.lordavo.guide.dialog.BrowserDialog;
import com.lordavo.guide.fragment.ForgetPwdFragment;
import com.lordavo.guide.fragment.LoginRegistrationFragment;
import com.lordavo.guide.fragment.RegistrationFragment;
import com.lordavo.guide.wxapi.WXEntryActivity;

/**
 * Hosts sign-in, registration and forgotten password in R.id.fragment_container, and opens the
 * main activity once a guide is signed in.
 */
public class LoginRegistrationActivity extends BaseFragmentActivity {

	/**
	 * Set while a WeChat login is under way, so WXEntryActivity treats the reply as a login.
	 */
	public static boolean wechatLogin;
	/**
	 * The WeChat login result that WXEntryActivity leaves for onResume.
	 */
	public static ObjectClass.SocialMediaLoginObject wechatLoginObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.initialConfigurations(this);
	}

	@Override
	protected int setLayoutId() {
		return R.layout.activity_login_registration;
	}

	@Override
	protected void connectViews() {
	}

	@Override
	protected void createBaseFragment() {
		// The base screen starts with no arguments.
		startFragment(LoginRegistrationFragment.newInstance(null), false);
	}

	@Override
	protected void onLastFragment() {
		finish();
	}

	public void startForgetPwdFragment(Bundle b) {
		startFragment(ForgetPwdFragment.newInstance(b), true);
	}

	public void startRegistrationFragment(boolean isSocial,
			ObjectClass.SocialMediaLoginObject obj) {
		Bundle b = new Bundle();
		// Both extras are always put, so the registration fragment gets the social flag and the
		// social login data in one bundle.
		b.putBoolean("social_media_reg", isSocial);
		b.putSerializable("social_media_reg_obj", obj);
		startFragment(RegistrationFragment.newInstance(b), true);
	}

	public void startTnCFragment(Bundle b) {
		// Terms and conditions open in a browser dialog on Configure.API_GET_TNC rather than as a
		// fragment, so the fragment stack is not changed.
		new BrowserDialog(this, Configure.API_GET_TNC).show();
	}

	/**
	 * Hands the login result to the main activity with the same extras the splash screen sends,
	 * and closes the login screen.
	 */
	public void startMainActivity(ObjectClass.LoginResultObject result,
			boolean hasCreatedActivity) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_login_result", result);
		bundle.putBoolean("bundle_has_created_activity", hasCreatedActivity);
		Intent intent = new Intent(this, LordavoGuideMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing here keeps back from the main activity from returning to the login screen.
		finish();
	}

	public void getWechatLogin() {
		// The reply comes back through the static wechatLoginObj, read in onResume.
		wechatLogin = true;
		Intent intent = new Intent(this, WXEntryActivity.class);
		intent.putExtra("wxLogin", true);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (wechatLoginObj != null) {
			// The result is copied and cleared before use, so a later resume cannot deliver the
			// same login twice.
			ObjectClass.SocialMediaLoginObject obj = wechatLoginObj;
			wechatLoginObj = null;
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.fragment_container);
			// If another fragment is on top, the result is dropped, because the static field is
			// already cleared.
			if (fragment instanceof LoginRegistrationFragment) {
				((LoginRegistrationFragment) fragment).wechatLoginSuccess(obj);
			}
		}
		// Paired with StatService.onPause in onPause, so each visible period is counted once.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
