/*
 * Runs the login screen: it validates a mobile number and password, or takes a QQ, WeChat or Weibo
 * authorization, and sends either one through a ConnectionManager.LoginTask. On success the token,
 * guide id and bonus flag are stored in Preferences. A second task then asks whether the guide has
 * created an activity, and the host LoginRegistrationActivity is told to start the main screen
 * with that answer. A failed social login sends the user to registration with the social data
 * instead. The background is picked from AppApplication.alRegBGs, and the fragment waits for a
 * "regBG" state change when that list is empty.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.AppApplication;
import com.lordavo.guide.Crypto;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.api.JSONManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.lordavo.guide.share.SocialMediaHelper;
import com.lordavo.guide.share.WeiboHelper;
import com.lordavo.guide.widget.CustomEditText;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Calendar;

import org.json.JSONObject;

public class LoginRegistrationFragment extends BaseFragment implements
		View.OnClickListener {

	private final static String TAG = "LoginRegistrationFragment";
	
	RelativeLayout rlLoginRegBG;

	CustomEditText etMobileNum, etPwd;
	TextView tvLogin, tvErrorMsg, tvForgetPwd, tvRegistration;

	ImageView ivWeibo, ivWeChat, ivQQ;

	ProgressBar pb;

	/**
	 * Holds the login request in flight; login cancels it before starting another, and
	 * onDestroyView cancels it.
	 */
	ConnectionManager.LoginTask mLoginTask;
	/**
	 * Started only after a successful login; cancelled in onDestroy.
	 */
	ConnectionManager.HasCreatedActivityTask mHasCreatedActivityTask;

	Tencent mTencent;
	WeiboHelper mWeiboHelper;

	public static BaseFragment newInstance(Bundle bundle) {

		BaseFragment fragment = new LoginRegistrationFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected int setLayoutId() {

		return R.layout.fragment_login_registration;
	}

	@Override
	protected void connectViews() {

		rlLoginRegBG = (RelativeLayout) findViewById(R.id.rl_login_reg_bg);

		etMobileNum = (CustomEditText) findViewById(R.id.et_login_reg_mobile_num);
		etPwd = (CustomEditText) findViewById(R.id.et_login_reg_password);

		tvErrorMsg = (TextView) findViewById(R.id.tv_login_reg_incorrect_pwd);
		tvForgetPwd = (TextView) findViewById(R.id.tv_login_reg_forget_pwd);
		tvLogin = (TextView) findViewById(R.id.tv_login_reg_login);

		ivQQ = (ImageView) findViewById(R.id.iv_login_reg_qq);
		ivWeChat = (ImageView) findViewById(R.id.iv_login_reg_wechat);
		ivWeibo = (ImageView) findViewById(R.id.iv_login_reg_weibo);

		tvRegistration = (TextView) findViewById(R.id.tv_login_reg_register);

		pb = (ProgressBar) findViewById(R.id.pb);

		tvErrorMsg.setVisibility(View.INVISIBLE);

		tvLogin.setOnClickListener(this);
		tvForgetPwd.setOnClickListener(this);
		tvRegistration.setOnClickListener(this);

		ivQQ.setOnClickListener(this);
		ivWeibo.setOnClickListener(this);
		ivWeChat.setOnClickListener(this);

		etMobileNum.addTextChangedListener(twTVLogin);
		etPwd.addTextChangedListener(twTVLogin);
	}

	@Override
	protected void setTextLang() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Created anew on each onActivityCreated, using the application context rather than the
		// activity.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext().getApplicationContext());
		
		setBG();
	}

	@Override
	public void onClick(View v) {

		// Only the login and registration actions log analytics events; forgot-password and the
		// social icons go straight to their handlers.
		switch (v.getId()) {

			case R.id.tv_login_reg_forget_pwd:
				((LoginRegistrationActivity) mParentActivity).startForgetPwdFragment(null);
				break;
	
			case R.id.tv_login_reg_login:
				StatService.onEvent(getContext(), "1001", getResources().getString(R.string.code1001));
				prepareLogin();
				break;
	
			case R.id.iv_login_reg_qq:
				handleSocialMediaLogin(SocialMediaHelper.SOCIAL_MEDIA.QQ);
				break;
	
			case R.id.iv_login_reg_wechat:
				handleSocialMediaLogin(SocialMediaHelper.SOCIAL_MEDIA.WECHAT);
				break;
	
			case R.id.iv_login_reg_weibo:
				handleSocialMediaLogin(SocialMediaHelper.SOCIAL_MEDIA.WEIBO);
				break;
	
			case R.id.tv_login_reg_register:
				StatService.onEvent(getContext(), "1002", getResources().getString(R.string.code1002));
				((LoginRegistrationActivity) mParentActivity).startRegistrationFragment(false, null);
				break;
	
			default:
				break;
	
		}
	}

	private void handleSocialMediaLogin(SocialMediaHelper.SOCIAL_MEDIA media) {

		switch (media) {

			case QQ:
				qqLogin();
				break;
	
			case WECHAT:
				wechatLogin();
				break;
	
			case WEIBO:
				weiboLogin();
				break;
	
			default:
				break;
	
		}
	}
	
	public void qqLogin() {
		
		// A tap while a session is valid only logs out, so a second tap is needed to start a new
		// QQ login. The login passes "get_user_info" as its scope and reports to a new
		// BaseUiListener.
		if (!mTencent.isSessionValid()) {
			
			mTencent.login(getActivity(), "get_user_info", new BaseUiListener());
		} else {
			mTencent.logout(getContext());
		}
	}
	
	private void wechatLogin() {

		((LoginRegistrationActivity) mParentActivity).getWechatLogin();
	}
	
	/**
	 * Takes an already-built WeChat login object and sends it as a social login with no mobile
	 * number or password.
	 */
	public void wechatLoginSuccess(ObjectClass.SocialMediaLoginObject mSocialMediaLoginObject) {
		
		login(null, null, mSocialMediaLoginObject);
	}

	SocialMediaHelper.OnSocialMediaCallbackListener mWeiboCallback = new SocialMediaHelper.OnSocialMediaCallbackListener() {

		@Override
		public void onShareSuccess(Object result) {
			
		}
		
		@Override
		public void onLoginSuccess(Object result) {
			// Maps the Weibo token onto the login object: uid becomes openid, the token becomes
			// access_token, and the expiry time is copied; refresh_token is not set.
			Oauth2AccessToken token = (Oauth2AccessToken) result;
			
			ObjectClass.SocialMediaLoginObject mSocialMediaLoginObject = new ObjectClass.SocialMediaLoginObject();
			mSocialMediaLoginObject.social_type = "weibo";
			mSocialMediaLoginObject.openid = token.getUid();
			mSocialMediaLoginObject.access_token = token.getToken();
			mSocialMediaLoginObject.expires_in = token.getExpiresTime();
			
			login(null, null, mSocialMediaLoginObject);
		}

		@Override
		public void onError(SocialMediaHelper.SOCIAL_MEDIA media, String eMsg) {
			
		}
		
		@Override
		public void onCompleted(SocialMediaHelper.SOCIAL_MEDIA media, String result) {
			
		}
	};
	
	private void weiboLogin() {

		// The callback is set before authorizing so that the result reaches login;
		// onActivityResult forwards non-QQ results to this helper.
		mWeiboHelper = WeiboHelper.getInstance(getActivity());
		mWeiboHelper.setSocialMediaCallbackListener(mWeiboCallback);
		mWeiboHelper.weiboAuthorize();
	}

	private void prepareLogin() {

		// The checks run in order and only the first failure is shown: an empty number, then a
		// trimmed number that Utility.isMobileNO rejects, then an empty password. The number is
		// sent trimmed and the password exactly as typed.
		if (etMobileNum.getText().length() == 0) {

			tvErrorMsg.setText(R.string.login_no_mobile_num);
			tvErrorMsg.setVisibility(View.VISIBLE);
		} else if (!Utility.isMobileNO(etMobileNum.getText().toString().trim())) {

			tvErrorMsg.setText(R.string.mobile_num_error);
			tvErrorMsg.setVisibility(View.VISIBLE);
		} else if (etPwd.getText().length() == 0) {

			tvErrorMsg.setText(R.string.login_no_pwd);
			tvErrorMsg.setVisibility(View.VISIBLE);
		} else {

			tvErrorMsg.setVisibility(View.INVISIBLE);
			login(etMobileNum.getText().toString().trim(), etPwd.getText().toString(),
					null);
		}
	}

	private void showNoNetworkConnection() {

		Utility.showAlert(getContext(), null,
				getResources()
						.getString(R.string.no_network_connection_error),
				getResources().getString(R.string.confirm), null,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null, false);
	}

	public void login(final String mobileNum, String pwd, final ObjectClass.SocialMediaLoginObject socialMedia) {

		// Without a network only the alert is shown and no task is created, so any earlier task
		// keeps running.
		if (!Utility.isConnectedToNetwork(getContext())) {

			showNoNetworkConnection();
		} else {

			// Keeps one login request at a time; the newest tap or social callback replaces the
			// older request.
			if (mLoginTask != null)
				mLoginTask.cancel(true);

			mLoginTask = new ConnectionManager.LoginTask() {

				@Override
				public void onPreExecute() {
					super.onPreExecute();

					pb.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPostExecute(
						final ObjectClass.LoginResultObject result) {
					super.onPostExecute(result);

					pb.setVisibility(View.GONE);

					// A null result gets a generic cannot_login alert. A non-empty error shows the
					// server's message for a password login, or opens the registration screen with
					// the social data for a social login.
					if (result != null) {

						if (result.error != null && !result.error.isEmpty()) {
							
							if (!getIsSocialMediaLogin()) {
								
								Utility.showAlert(getContext(), null, result.error,
										getResources().getString(R.string.confirm), null,
												new DialogInterface.OnClickListener() {
	
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}, null, true);
							} else {
								((LoginRegistrationActivity) mParentActivity).startRegistrationFragment(true, socialMedia);
							}
						} else {

							// For social logins mobileNum is null, so the stored login id is given
							// null, and onResume then fills in nothing.
							Preferences.setLoginID(mParentActivity, mobileNum);
							Preferences.setToken(mParentActivity, result.token);
							Preferences.setGuideID(mParentActivity,
									result.guide_info.guide_id);

							// Only the exact string "0" stores 0; any other value, such as "1",
							// stores 1.
							if (result.guide_info.profile_has_completed
									.equals("0")) {
								Preferences.setBonusReceived(mParentActivity, 0);
							} else {
								Preferences.setBonusReceived(mParentActivity, 1);
							}

							// Navigation waits for this second request, so the main screen
							// receives the activity flag.
							getHasCreatedActivity(result);
						}
					} else {

						Utility.showAlert(getContext(), null,
								getResources().getString(R.string.cannot_login),
								getResources().getString(R.string.confirm), null,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, null, true);
					}
				}
			};

			// ANDROID_ID is sent as the device identifier with both kinds of login.
			String udid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			if (socialMedia == null) {
				// Password logins send the password through Crypto.encrypt. Social logins send
				// their type, openid, token and refresh token, plus the expiry as text; for
				// example, 7200 becomes "7200".
				mLoginTask.setParams(mobileNum, Crypto.encrypt(pwd), udid);
			} else {
				mLoginTask.setSocialLoginParams(socialMedia.social_type,
						socialMedia.openid, udid, socialMedia.access_token,
						socialMedia.expires_in + "", socialMedia.refresh_token);
				// Marks the task so that onPostExecute, through getIsSocialMediaLogin, sends an
				// error to registration instead of showing an alert.
				mLoginTask.setSocialMediaLogin(true);
			}
			mLoginTask.execute();
		}
	}

	private void getHasCreatedActivity(final ObjectClass.LoginResultObject result) {

		mHasCreatedActivityTask = new ConnectionManager.HasCreatedActivityTask() {

			@Override
			public void onPostExecute(String res) {

				// Only the exact string "1" counts as having created an activity; any other reply,
				// or none (null when the request fails), stores false.
				if ("1".equals(res)) {
					
					Preferences.setHasCreatedActivity(getContext(), true);
					
					((LoginRegistrationActivity) mParentActivity)
							.startMainActivity(result, true);
				} else {
					Preferences.setHasCreatedActivity(getContext(), false);
					((LoginRegistrationActivity) mParentActivity)
							.startMainActivity(result, false);
				}
			}
		};
		// Uses the token and guide id from the login reply that was just stored.
		mHasCreatedActivityTask.setParams(result.token,
				result.guide_info.guide_id);
		mHasCreatedActivityTask.execute();
	}

	/**
	 * Any edit to either field hides the error message until the next failed check.
	 */
	TextWatcher twTVLogin = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			tvErrorMsg.setVisibility(View.INVISIBLE);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancelled here because its callbacks touch views of this fragment. The background
		// listener goes too; onActivityCreated sets it again with a new view.
		if (mLoginTask != null)
			mLoginTask.cancel(true);
		AppApplication.removeGlobalStateChangedListener("LoginRegistrationFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Its callback reads the activity, which this fragment no longer has after this.
		if (mHasCreatedActivityTask != null)
			mHasCreatedActivityTask.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Prefills the saved login id only when the field is empty, so text the user typed
		// survives a resume, and then moves focus to the password.
		if (etMobileNum.getText().length() == 0) {
			if (Preferences.getLoginID(getContext()) != null
					&& !Preferences.getLoginID(getContext()).isEmpty()) {
				etMobileNum.setText(Preferences.getLoginID(getContext()));
				if (etPwd != null)
					etPwd.requestFocus();
			}
		}
	}
	
	private void setBG() {

		if (AppApplication.alRegBGs == null || AppApplication.alRegBGs.size() <= 0) {
			// Waits for "regBG" to set the background once the images are loaded.
			AppApplication.addGlobalStateChangedListener("LoginRegistrationFragment", mGlobalStateChangedListener);
			return;
		}
		
		// check the time to set background image
			Calendar c = Calendar.getInstance();
			long t = c.getTimeInMillis();
			
			// The index is the current time in milliseconds modulo the list size, so it is in
			// range for any non-empty list. With 3 images and t = 1000001, the remainder is 2 and
			// the third image is used. The modulo runs on the long before the int cast.
			Bitmap bmp = AppApplication.alRegBGs.get((int)(t%AppApplication.alRegBGs.size()));
			Drawable dr = new BitmapDrawable(getResources(), bmp);
			rlLoginRegBG.setBackground(dr);
			// Removing the listener after a successful set stops later "regBG" changes from
			// replacing the background.
			AppApplication.removeGlobalStateChangedListener("LoginRegistrationFragment");
	}

	AppApplication.GlobalStateChangedListener mGlobalStateChangedListener = new AppApplication.GlobalStateChangedListener() {

		@Override
		public void onStateChanged(String variable) {
			if (variable.equals("regBG")) {
				setBG();
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// QQ login result codes
		if (requestCode == 10100) {
			// A 10100 request with any other result code is dropped. Every other request code goes
			// to the Weibo helper, but only after weiboLogin has created it.
			if (resultCode == 10101) {
				mTencent.handleLoginData(data, new BaseUiListener());
			}
		} else {
			if (mWeiboHelper != null)
				mWeiboHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {

			// The response is cast to JSONObject before parsing; a null parse result ends the
			// login without any message.
			JSONManager.QQLoginResultParser parser = new JSONManager.QQLoginResultParser();
			ObjectClass.SocialMediaLoginObject result = parser
					.parseObject((JSONObject) response);

			Utility.Log("QQLogin", "login response received");

			if (result != null) {
				// The parsed object is tagged "qq" here before it goes to login.
				result.social_type = "qq";
				login(null, null, result);
			}
		}

		@Override
		public void onError(UiError error) {
			// Both error and cancel end with a toast and send no request.
			Toast.makeText(getContext(), "Login Failed", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getContext(), "QQ Login Cancelled", Toast.LENGTH_LONG).show();
		}
	}

}
