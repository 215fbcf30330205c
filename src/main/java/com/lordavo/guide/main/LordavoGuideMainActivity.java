/*
 * Hosts the signed-in guide's screens in one fragment container and is the hub that fragments call
 * to switch screens, open other activities and sign out. onCreate loads shared configuration and
 * the province, city and district lists into static fields, starts an async fetch of professional
 * skills, and then picks the first fragment from the launch extras. It also sets up push
 * notifications and usage tracking. Login results pass through the result field and, for WeChat
 * login, through static fields on LoginRegistrationActivity that onResume reads and clears. Back
 * presses are intercepted while a create-event or personal-info form has unsaved edits.
 */
package com.lordavo.guide.main;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.baidu.push.Utils;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragmentActivity;
import com.lordavo.guide.fragment.AboutUsFragment;
import com.lordavo.guide.fragment.ActivityHistoryFragment;
import com.lordavo.guide.fragment.AttendanceListFragment;
import com.lordavo.guide.fragment.BonusPointListFragment;
import com.lordavo.guide.fragment.CalendarEventsFragment;
import com.lordavo.guide.fragment.ChangePwdFragment;
import com.lordavo.guide.fragment.CreateEventFragment;
import com.lordavo.guide.fragment.LandingCoachNoEventFragment;
import com.lordavo.guide.fragment.LoginRegistrationFragment;
import com.lordavo.guide.fragment.PersonalInfoDetailFragment;
import com.lordavo.guide.fragment.PersonalInfoFragment;
import com.lordavo.guide.fragment.PreviewWebFragment;
import com.lordavo.guide.qrscanner.QRCodeScannerActivity;
import com.lordavo.guide.share.WeiboHelper;
import com.lordavo.guide.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LordavoGuideMainActivity extends BaseFragmentActivity {

	RelativeLayout rlHeader, rlSubHeader;
	ImageView ivHeaderLeft, ivHeaderRight1, ivHeaderRight2;
	TextView tvHeader, tvSubHeader;
	/**
	 * Login data passed in by the launching activity under "bundle_login_result"; it stays null
	 * when that extra is missing, and fragments can replace it through setLoginInfo.
	 */
	private ObjectClass.LoginResultObject result;
	/**
	 * Activity id from a push launch; when it is set, the whole launch bundle goes to the calendar
	 * fragment.
	 */
	String push_activity_id;
	/**
	 * Static lists shared by the whole process and rebuilt by initAddress on every onCreate;
	 * mapCities is keyed by province name and mapDistricts by city name.
	 */
	public static ArrayList<String> alProvinces;
	public static HashMap<String, ArrayList<String>> mapCities, mapDistricts;
	SpannableString appName;
	ConnectionManager.GetProfessionalSkillsTask mGetProfessionalSkillsTask;

	@Override
	protected int setLayoutId() {
		return R.layout.activity_lordavo_guide_main;
	}

	@Override
	protected void connectViews() {
		rlHeader = (RelativeLayout) findViewById(R.id.rl_lordavo_guide_main_header_top);
		ivHeaderLeft = (ImageView) findViewById(R.id.iv_header_left);
		ivHeaderRight1 = (ImageView) findViewById(R.id.iv_header_right1);
		ivHeaderRight2 = (ImageView) findViewById(R.id.iv_header_right2);
		tvHeader = (TextView) findViewById(R.id.tv_header_title);

		rlSubHeader = (RelativeLayout) findViewById(R.id.rl_lordavo_guide_main_subheader);
		tvSubHeader = (TextView) findViewById(R.id.tv_lordavo_guide_main_subheader);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.initialConfigurations(this);
		Configure.activityTypes = getResources().getStringArray(
				R.array.search_history_type_array);
		Configure.activityColorCode = getResources().getStringArray(
				R.array.custom_color_code);
		// The fetch runs async, so Configure.skill_array may still hold its earlier value while
		// the first fragment starts.
		getProfessionalSkills();
		Bundle bundle = getIntent().getExtras();
		// Runs before any fragment is started, so the static address lists are filled by the time
		// the first fragment is created.
		initAddress();
		if (bundle != null) {
			if (bundle.containsKey("bundle_login_result")) {
				result = (ObjectClass.LoginResultObject) bundle
						.getSerializable("bundle_login_result");
			}
			if (bundle.containsKey("bundle_activity_id")) {
				push_activity_id = bundle
						.getString("bundle_activity_id");
			}

			// The splash screen stores this flag with putSerializable; getBoolean still reads it
			// because the stored value is a Boolean.
			boolean hasCreatedActivity = bundle
					.getBoolean(
							"bundle_has_created_activity",
							false);
			// Without a created activity the coach landing screen opens. With one, the calendar
			// opens and gets the launch bundle only when a push activity id came with it.
			if (!hasCreatedActivity) {
				startFragment(LandingCoachNoEventFragment.newInstance(null),
						false);
			} else {
				// go to calendar event interface
				if (push_activity_id != null) {
					startFragment(CalendarEventsFragment.newInstance(bundle),
							false);
				} else {
					startFragment(CalendarEventsFragment.newInstance(null),
							false);
				}
			}
		} else {
			startFragment(LandingCoachNoEventFragment.newInstance(null), false);
		}

		initTracking();

		// Push and notification setup errors are caught and printed, so the activity still opens
		// if this part fails.
		try {

			Resources resource = this.getResources();
			String pkgName = this.getPackageName();
			// Push: 初始化Push服务
			PushManager.startWork(getApplicationContext(),
					0,
					Utils.getMetaValue(LordavoGuideMainActivity.this, "api_key"));

			// Push: 设置自定义的通知样式
			CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
					getApplicationContext(),
					resource.getIdentifier(
							"notification_custom_builder",
							"layout",
							pkgName),
					resource.getIdentifier(
							"notification_icon",
							"id",
							pkgName),
					resource.getIdentifier(
							"notification_title",
							"id",
							pkgName),
					resource.getIdentifier(
							"notification_text",
							"id",
							pkgName));
			// The notification is removed when tapped and plays the default sound and vibration.
			// The builder is registered under id 1.
			cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
			cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE);
			cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
			cBuilder.setLayoutDrawable(resource.getIdentifier(
					"ic_launcher",
					"drawable",
					pkgName));
			PushManager.setNotificationBuilder(this, 1, cBuilder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the back stack before swapping, so the back key from the new calendar screen does not
	 * return to the landing screen.
	 */
	public void startCalendarEventFragmentFromLandingCoach() {
		clearAllBackStack();
		startFragment(CalendarEventsFragment.newInstance(null), false);
	}

	public void startLandingNoCoachFromCalendarFragment() {
		clearAllBackStack();
		startFragment(LandingCoachNoEventFragment.newInstance(null), false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Push: 若想获取新的Push消息，需要在onNewIntent时，setIntent新的Intent
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls see the extras of the newest launch
		// rather than the first one.
		setIntent(intent);
		WeiboHelper.getInstance(this).onNewIntent(intent);
	}

	@Override
	protected void createBaseFragment() {
	}
	
	

	/**
	 * Only shows the sub header; nothing in this class hides it again.
	 */
	public void setSubTitle(int resId) {
		tvSubHeader.setText(this.getResources().getString(resId));
		rlSubHeader.setVisibility(View.VISIBLE);
	}

	public ObjectClass.LoginResultObject getLoginInfo() {
		return result;
	}

	/**
	 * Unlike logout, this leaves the stored token and guide ID in place.
	 */
	public void backToLogin() {
		Intent intent = new Intent(this, LoginRegistrationActivity.class);
		startActivity(intent);
		finish();
	}

	public void setLoginInfo(ObjectClass.LoginResultObject obj) {
		result = obj;
	}

	/**
	 * Called when back is pressed on the last fragment. The positive button finishes the activity;
	 * the negative button has no listener and just closes the dialog.
	 */
	@Override
	protected void onLastFragment() {
		// if clicking back on the first fragment, ask before exiting the app
		Utility.showAlert(
				this,
				R.string.app_name,
				R.string.quit_app_msg,
				R.string.quit_app_pos,
				R.string.quit_app_neg,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LordavoGuideMainActivity.this.finish();
					}
				}, null, true);
	}

	/**
	 * Sets the static wechatLogin flag and opens the WeChat entry activity in login mode; the
	 * login result comes back through onResume.
	 */
	public void getWechatLogin() {
		LoginRegistrationActivity.wechatLogin = true;
		Intent intent = new Intent(this, WXEntryActivity.class);
		intent.putExtra("wxLogin", true);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// this is to get wechat login info back
		if (LoginRegistrationActivity.wechatLoginObj != null) {
			ObjectClass.SocialMediaLoginObject obj = LoginRegistrationActivity.wechatLoginObj;
			LoginRegistrationActivity.wechatLoginObj = null;
			Fragment fragment = this.getSupportFragmentManager()
					.findFragmentById(
							R.id.fragment_container);

			if (fragment instanceof PersonalInfoDetailFragment) {
				((PersonalInfoDetailFragment) fragment).updateSocialInfo(obj);
			} else if (fragment instanceof LoginRegistrationFragment) {
				((LoginRegistrationFragment) fragment).wechatLoginSuccess(obj);
			}
		}
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * The start methods below pass true to startFragment, while the first-screen swaps pass false.
	 */
	public void startPersonalInfoFragment(Bundle bundle) {
		startFragment(PersonalInfoFragment.newInstance(bundle), true);
	}

	public void startCreateActivityFragment(Bundle b) {
		startFragment(CreateEventFragment.newInstance(b), true);
	}

	public void startCreateActivityFragmentFromPreview(Bundle b) {
		// Clears the back stack without animation first, so the new form does not stack on top of
		// the preview it came from.
		clearBackStackWithoutAnimation();
		startFragment(CreateEventFragment.newInstance(b), true);
	}

	public void startPreviewFragment(Bundle b) {
		startFragment(PreviewWebFragment.newInstance(b), true);
	}

	public void startAboutUsFragment(Bundle b) {
		startFragment(AboutUsFragment.newInstance(b), true);
		Utility.Log("start About us Fragment");
	}

	public void startQRCodeScannerActivity() {
		Intent intent = new Intent();
		intent.setClass(this, QRCodeScannerActivity.class);
		startActivity(intent);
	}
	
	/**
	 * rc is the request code that comes back with the scanner's result; the extras are copied only
	 * when b is non-null.
	 */
	public void startQRCodeScannerActivityForResult(int rc, Bundle b) {
		Intent intent = new Intent();
		if(b != null) {
			intent.putExtras(b);
		}
		intent.setClass(this, QRCodeScannerActivity.class);
		startActivityForResult(intent, rc);
	}
	

	public void startBonusPointListFragment(Bundle b) {
		startFragment(BonusPointListFragment.newInstance(b), true);
	}

	public void startMoreInfoFragment(Bundle b) {
		startFragment(
				PersonalInfoDetailFragment.newInstance(b), true);
		Utility.Log("startMoreInfoFragment");
	}

	public void startActivityHistoryFragment(Bundle b) {
		startFragment(ActivityHistoryFragment.newInstance(b), true);
		Utility.Log("startActivityHistoryFragment");
	}

	public void startEditPasswordFragment(Bundle b) {
		startFragment(ChangePwdFragment.newInstance(b), true);
	}

	public void startTakeAttendanceFragment(Bundle b) {
		startFragment(AttendanceListFragment.newInstance(b), true);
	}

	/**
	 * Null token and guide ID make the splash screen send the user to login on the next launch. A
	 * bonus value of -1 marks it unknown until the next guide-info fetch sets 0 or 1.
	 */
	public void logout() {
		// reset fields
		Preferences.setHasCreatedActivity(this, false);
		Preferences.setToken(this, null);
		Preferences.setGuideID(this, null);
		Preferences.setBonusReceived(this, -1);

		Intent intent = new Intent(this, LoginRegistrationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Province i's cities come from array "city_p_i" and the districts of city c come from
	 * "area_p_i_c_c". For example, province 2, city 0 reads "area_p_2_c_0". Each array is looked
	 * up by name at run time.
	 */
	private void initAddress() {
		// start to init address
		String[] provinces = getResources().getStringArray(R.array.provinces);
		alProvinces = new ArrayList<String>(Arrays.asList(provinces));

		mapCities = new HashMap<String, ArrayList<String>>(alProvinces.size());
		mapDistricts = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < alProvinces.size(); i++) {

			int arryid = 0;
			String city_str = "city_p_" + i;
			arryid = getResources().getIdentifier(city_str, "array",
					getPackageName());
			String[] cityArray = getResources().getStringArray(
					arryid);
			ArrayList<String> alCity;
			if (cityArray != null && cityArray.length > 0) {
				alCity = new ArrayList<String>(Arrays.asList(cityArray));
				mapCities.put(alProvinces.get(i), alCity);
			} else {
				// no city list for this province,
				// use the province name as its only city
				alCity = new ArrayList<String>();
				alCity.add(alProvinces.get(i));
				mapCities.put(alProvinces.get(i), alCity);
			}

			for (int city = 0; city < alCity.size(); city++) {

				String district_str = "area_p_" + i + "_c_"
						+ city;
				arryid = getResources().getIdentifier(district_str,
						"array", getPackageName());
				String[] districtArray = getResources().getStringArray(
						arryid);

				if (districtArray != null && districtArray.length > 0) {
					ArrayList<String> alDist = new ArrayList<String>(Arrays.asList(districtArray));
					// Keyed by city name alone, so when two provinces share a city name, the
					// province with the higher index overwrites the other's districts.
					mapDistricts.put(alCity.get(city), alDist);
				} else {
					ArrayList<String> alDist = new ArrayList<String>();
					mapDistricts.put(alCity.get(city), alDist);
				}
			}
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// The back key is consumed only when an edited flag is set and the matching fragment
			// is on screen. Because of the else-if, the personal-info check is skipped whenever
			// the create-event flag is true.
			if (CreateEventFragment.has_edited) {
				Fragment fragment = this.getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container);
				if (fragment instanceof CreateEventFragment) {
					((CreateEventFragment) fragment).checkHasEdited();
					return true;
				}
			} else if(PersonalInfoDetailFragment.has_edited) {
				Fragment fragment = this.getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container);
				if (fragment instanceof PersonalInfoDetailFragment) {
					((PersonalInfoDetailFragment) fragment).checkHasEdited();
					return true;
				}
			} 
		}

		return super
				.onKeyDown(keyCode, event);
	}

	/**
	 * rateUs and appUpdate both open the same store link.
	 */
	public void rateUs() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Configure
				.getAppStoreLink()));
		startActivity(i);
	}

	public void appUpdate() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Configure
				.getAppStoreLink()));
		startActivity(i);
	}

	/**
	 * Cancels any earlier fetch so only one runs. An empty or null result keeps the previous skill
	 * list.
	 */
	private void getProfessionalSkills() {
		if (mGetProfessionalSkillsTask != null) {
			mGetProfessionalSkillsTask.cancel(true);
		}
		mGetProfessionalSkillsTask = new ConnectionManager.GetProfessionalSkillsTask() {
			@Override
			public void onPostExecute(ArrayList<String> result) {
				if (result != null && result.size() > 0) {
					Configure.skill_array = result;
				}
			}
		};
		mGetProfessionalSkillsTask.setParams();
		mGetProfessionalSkillsTask.execute();
	}
	
	private void initTracking() {
		// 设置渠道
		StatService.setAppChannel(this, Configure.getTrackingCodeChannel(), true);
		// 设置Session超时时间为30秒
		// 如果Session 30秒未刷新，则认为是新的Session
		StatService.setSessionTimeOut(30);
		// 设定发送延迟时间是15秒
		StatService.setLogSenderDelayed(15);
		// 设置是否开启debug log
		StatService.setDebugOn(false);
		
	}
	

	/**
	 * Only delegates to the base class; back handling comes from onKeyDown and onLastFragment.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
