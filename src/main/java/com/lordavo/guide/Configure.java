/*
 * Holds the app's build switches, server endpoints and shared runtime values as static fields. Two
 * methods choose base addresses from the DEBUG and UAT flags. Each API_ constant is one of those
 * bases followed by a fixed path, computed once when the class is first loaded. The SYSTEM_ and
 * SCREEN_ fields start with placeholder defaults and are mutable, so other code can set them at
 * runtime. Three parallel tables map an index to drawable ids.
 */
package com.lordavo.guide;

import java.util.ArrayList;

public class Configure {

	/**
	 * DEBUG and UAT together pick the servers. With both false, as here, each domain method takes
	 * its last branch.
	 */
	public static final boolean DEBUG = false;
	public static final boolean UAT = false;
	public static final String ROLE = "guide";
	public static final String KEY = "YOUR_KEY_HERE";

	// Set showing error and log to false if it's release mode.
	public static final boolean SHOW_ERROR = false;
	/**
	 * Both output switches are false, which matches the release setting described above.
	 */
	public static final boolean SHOW_LOG = false;

	// app store
	public static final boolean APP_STORE_ANDROID = false;
	public static final boolean APP_STORE_BAIDU = false;
	public static final boolean APP_STORE_TENCENT = false;
	public static final boolean APP_STORE_WANDOU = false;
	public static final boolean APP_STORE_XIAOMI = false;
	/**
	 * Of the store switches only the 361 flag is true. getTrackingCodeChannel returns its channel
	 * name as a fixed string and does not read these flags, so changing a flag alone does not
	 * change the channel.
	 */
	public static final boolean APP_STORE_361 = true;
	public static final boolean APP_STORE_GOOGLE = false;

	// demo
	public static final boolean SEND_SMS_DEMO = false;

	/**
	 * Three cases from two flags: DEBUG with UAT gives the UAT base, DEBUG without UAT gives the
	 * dev base, and any case without DEBUG gives the release base over https. UAT has no effect
	 * while DEBUG is false.
	 */
	public static String getLordavoDomain() {
		if (DEBUG && UAT)
			return "http://app.travelapp.example/";
		else if (DEBUG && !UAT)
			return "http://apidev.travelapp.example/";
		else
			return "https://api.travelapp.example/";
	}

	/**
	 * This uses the same decision table as getLordavoDomain for the second server. Here the UAT
	 * and release branches return the same base, so only DEBUG without UAT changes the result.
	 */
	public static String getIPOSCSLDomain() {
		if (DEBUG && UAT)
			return "http://app.travelapp.example/";
		else if (DEBUG && !UAT)
			return "http://appdev.travelapp.example/";
		else
			return "http://app.travelapp.example/";
	}

	/**
	 * Static fields are set in the order they appear, and these call the domain methods, which
	 * read only compile-time constants. So every endpoint string is fixed at class load, and
	 * changing DEBUG or UAT needs a rebuild to take effect.
	 */
	public static final String ACTIVITY_ID_QRCODE_FORMAT = getIPOSCSLDomain()
			+ "activity/";

	/**
	 * This endpoint is a fixed third-party address and does not depend on the DEBUG and UAT
	 * switches.
	 */
	public static final String API_GET_WECHAT_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";

	/**
	 * getLordavoDomain
	 */
	// Login API
	public static final String API_LOGIN = getLordavoDomain() + "member/login";
	// Bonus Points Page API
	public static final String API_BONUS_POINTS = getLordavoDomain()
			+ "member/points/list";
	// Registration API
	public static final String API_REGISTRATION = getLordavoDomain()
			+ "member/registration";
	// Get SMS verification code
	public static final String API_SEND_SMS = getLordavoDomain()
			+ "member/get_mobile_code";
	// API: Send SMS to Participants
	public static final String API_SEND_SMS_TO_PARTICIPANTS = getIPOSCSLDomain()
			+ "travelapp/api/guide/activity_sms.is";
	// API: Forget Password
	public static final String API_FORGET_PASSWORD = getLordavoDomain()
			+ "member/forget_password";
	// API: Logout
	public static final String API_LOGOUT = getLordavoDomain() + "member/logout";
	// API: Update Password
	public static final String API_UPDATE_PASSWORD = getLordavoDomain()
			+ "member/update_password";
	// API: Update Guide Image
	public static final String API_UPDATE_GUIDE_IMAGE = getLordavoDomain()
			+ "guide/update_guide_image";
	// API: Update Guide Social Info
	public static final String API_UPDATE_GUIDE_SOCIAL_INFO = getLordavoDomain()
			+ "guide/update_guide_social_info";
	// API: Update Guide Location Icon
	public static final String API_UPDATE_GUIDE_LOCATION = getLordavoDomain()
			+ "guide/update_guide_location";
	// API: Update Guide Info
	public static final String API_UPDATE_GUIDE_INFO = getLordavoDomain()
			+ "guide/update_guide_info";
	// API: Get Guide/Agent Information
	public static final String API_GET_GUIDE_INFO = getLordavoDomain()
			+ "guide/get_guide_info";

	/**
	 * getIPOSCSLDomain
	 */
	// API: Get Activity
	public static final String API_GET_ACTIVITY = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_activity.is";
	// API: Add/Edit Activity
	public static final String API_ADD_EDIT_ACTIVITY = getIPOSCSLDomain()
			+ "travelapp/api/guide/add_edit_activity.is";
	// API: Delete Activity
	public static final String API_DELETE_ACTIVITY = getIPOSCSLDomain()
			+ "travelapp/api/guide/delete_activity.is";
	// API: Activity Departure
	public static final String API_ACTIVITY_DEPARTURE = getIPOSCSLDomain()
			+ "travelapp/api/guide/activity_departure.is";
	// API: Activity Shared To Social Media
	public static final String API_ACTIVITY_SHARED_TO_SOCIAL_MEDIA = getIPOSCSLDomain()
			+ "travelapp/api/guide/activity_shared.is";
	// API: Check if activity created or not
	public static final String API_HAS_CREATED_ACTIVITY = getIPOSCSLDomain()
			+ "travelapp/api/guide/has_created_activity.is";
	// API: Get Attendance
	public static final String API_GET_ATTENDANCE = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_attendance.is";
	// API: Take Attendance
	public static final String API_TAKE_ATTENDANCE = getIPOSCSLDomain()
			+ "travelapp/api/guide/take_attendance.is";
	// API: Remove Attendance
	public static final String API_REMOVE_ATTENDANCE = getIPOSCSLDomain()
			+ "/travelapp/api/guide/remove_attendance.is";
	// API: Remove User
	public static final String API_REMOVE_USER = getIPOSCSLDomain()
			+ "/travelapp/api/guide/remove_user.is";
	// API: Get Background Images
	public static final String API_GET_BACKGROUNDS = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_bg_image.is";
	// API: Get SLOGAN
	public static final String API_GET_SLOGAN = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_slogan.is";
	// API: Get Equipment
	public static final String API_GET_EQUIPMENT = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_equipment.is";
	// API: Check Version
	public static final String API_CHECK_VERSION = getIPOSCSLDomain()
			+ "travelapp/api/guide/check_version.is";
	// API: Create Activity
	public static final String API_CREATE_ACTIVITY = getIPOSCSLDomain()
			+ "travelapp/api/guide/add_edit_activity.is";
	// API: Get T&C
	public static final String API_GET_TNC = getIPOSCSLDomain()
			+ "travelapp/api/guide/t_and_c_register.is";
	// API: Warm Remind
	public static final String API_WARM_REMIND = getIPOSCSLDomain()
			+ "travelapp/web/risk";
	// API: GCM
	public static final String API_GCM = getIPOSCSLDomain()
			+ "/travelapp/api/guide/reg_push_note.is";
	// API: Write Comment
	public static final String API_WRITE_COMMENT = getIPOSCSLDomain()
			+ "travelapp/api/guide/comment.is";
	// API: Profile Completed Bonus Point
	public static final String API_PROFILE_COMPLETE_BONUS_POINT = getLordavoDomain()
			+ "guide/profile/completed";
	// API: Get Skills
	public static final String API_GET_PROFESSIONAL_SKILLS = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_professional.is";
	// API: Single Activity Detail
	public static final String API_SINGLE_ACTIVITY_DETAIL = getIPOSCSLDomain()
			+ "travelapp/api/guide/get_activity_detail.is";
	// API: About App
	public static final String API_ABOUT_APP = getIPOSCSLDomain()
			+ "travelapp/api/guide/about.is";
	// API: Activity History
	public static final String API_GET_ACTIVITY_HISTORY = getIPOSCSLDomain()
			+ "travelapp/api/guide/search_activity.is";
	// API: Export Attendance List via Email
	public static final String API_EXPORT_ATTENDANCE_LIST = getIPOSCSLDomain()
			+ "travelapp/api/guide/export_email.is";
	// API: Take Attendance QRCODE
	public static final String API_TAKE_ATTENDANCE_QRCODE = getIPOSCSLDomain()
			+ "travelapp/api/guide/take_attendance_qr.is";
	// API: Restore Removed Participants
	public static final String API_RESTORE_USER = getIPOSCSLDomain()
			+ "travelapp/api/guide/restore_user.is";
	// APP UPDATE API
	private static final String API_APP_UPDATE = getIPOSCSLDomain()
			+ "travelapp/web/review/index.html?type=";
	/**
	 * Both review constants point at the same page. The update variant ends in a query parameter
	 * name, so getAppStoreLink only has to append a value.
	 */
	private static final String API_APP_RATE_US = getIPOSCSLDomain()
			+ "travelapp/web/review/index.html";

	/**
	 * The defaults are placeholders: empty strings, phone type "A" and API level 0. Any code
	 * reading them before they are assigned gets these values.
	 */
	public static String SYSTEM_APP_VERSION = "";
	public static String SYSTEM_PHONE_TYPE = "A";
	public static String SYSTEM_DEVICE_NAME = "";
	public static String SYSTEM_APP_NAME = "";
	public static String SYSTEM_PACKAGE_NAME = "";
	public static String SYSTEM_SDK_VERSION = "";
	public static int SYSTEM_API_LEVEL = 0;
	// Screen info
	public static int SCREEN_DPI = 0;
	/**
	 * Width and height default to 0, while SCREEN_DENSITY defaults to 1, so multiplying by the
	 * density before it is set leaves sizes unscaled.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	public static float SCREEN_DENSITY = 1;
	// remove all animation
	public static boolean tempDisableFragmentAnimations = false;
	// SKILL
	public static ArrayList<String> skill_array;

	/**
	 * Get Updating API
	 */
	public static String getAppStoreLink() {
		// Appends "7" to the update page's query parameter. The value is fixed here and is not
		// chosen from the APP_STORE_ flags.
		return API_APP_UPDATE + "7";
	}

	/**
	 * Get Tracking Code Channel
	 */
	public static String getTrackingCodeChannel() {
		// A constant string, returned the same way whatever the APP_STORE_ flags say.
		return "361 APP STORE";
	}

	/**
	 * Declared without a value, so it stays null until assigned, and indexing it before then
	 * throws NullPointerException.
	 */
	public static String activityTypes[];

	/**
	 * Like activityTypes it starts null, and nothing here ties its length to the icon tables.
	 */
	public static String activityColorCode[];

	/**
	 * Three parallel tables of 25 drawable ids each, in the same numbered order, so one index
	 * picks matching entries in activityIconsOn, activityIconsOff and activityIcons. An index of
	 * 25 or more throws ArrayIndexOutOfBoundsException.
	 */
	public static int activityIconsOn[] = { R.drawable.icn_on_01,
			R.drawable.icn_on_02, R.drawable.icn_on_03, R.drawable.icn_on_04,
			R.drawable.icn_on_05, R.drawable.icn_on_06, R.drawable.icn_on_07,
			R.drawable.icn_on_08, R.drawable.icn_on_09, R.drawable.icn_on_10,
			R.drawable.icn_on_11, R.drawable.icn_on_12, R.drawable.icn_on_13,
			R.drawable.icn_on_14, R.drawable.icn_on_15, R.drawable.icn_on_16,
			R.drawable.icn_on_17, R.drawable.icn_on_18, R.drawable.icn_on_19,
			R.drawable.icn_on_20, R.drawable.icn_on_21, R.drawable.icn_on_22,
			R.drawable.icn_on_23, R.drawable.icn_on_24, R.drawable.icn_on_25, };

	/**
	 * Keeps the same order and length as activityIconsOn; adding an icon to one table without the
	 * others breaks the shared index.
	 */
	public static int activityIconsOff[] = { R.drawable.icn_off_01,
			R.drawable.icn_off_02, R.drawable.icn_off_03, R.drawable.icn_off_04,
			R.drawable.icn_off_05, R.drawable.icn_off_06, R.drawable.icn_off_07,
			R.drawable.icn_off_08, R.drawable.icn_off_09, R.drawable.icn_off_10,
			R.drawable.icn_off_11, R.drawable.icn_off_12, R.drawable.icn_off_13,
			R.drawable.icn_off_14, R.drawable.icn_off_15, R.drawable.icn_off_16,
			R.drawable.icn_off_17, R.drawable.icn_off_18, R.drawable.icn_off_19,
			R.drawable.icn_off_20, R.drawable.icn_off_21, R.drawable.icn_off_22,
			R.drawable.icn_off_23, R.drawable.icn_off_24, R.drawable.icn_off_25, };
	
	/**
	 * The third parallel table, taken from the calender_icon_ resources, again holding 25 entries
	 * in matching order.
	 */
	public static int activityIcons[] = { R.drawable.calender_icon_01,
		R.drawable.calender_icon_02, R.drawable.calender_icon_03, R.drawable.calender_icon_04,
		R.drawable.calender_icon_05, R.drawable.calender_icon_06, R.drawable.calender_icon_07,
		R.drawable.calender_icon_08, R.drawable.calender_icon_09, R.drawable.calender_icon_10,
		R.drawable.calender_icon_11, R.drawable.calender_icon_12, R.drawable.calender_icon_13,
		R.drawable.calender_icon_14, R.drawable.calender_icon_15, R.drawable.calender_icon_16,
		R.drawable.calender_icon_17, R.drawable.calender_icon_18, R.drawable.calender_icon_19,
		R.drawable.calender_icon_20, R.drawable.calender_icon_21, R.drawable.calender_icon_22,
		R.drawable.calender_icon_23, R.drawable.calender_icon_24, R.drawable.calender_icon_25, };

}
