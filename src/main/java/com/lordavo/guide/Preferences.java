/*
 * Stores app-wide values, such as the login token, guide id, device UDID, push channel id and
 * onboarding flags, in the app's one private SharedPreferences file. Each value has a getter and
 * setter pair under a fixed key. The setters write through commit(), which is synchronous, so a
 * value is on disk when the call returns. The getters return fixed defaults when a key was never
 * written.
 */
package com.lordavo.guide;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
	
    /**
     * Key strings must stay unchanged, or values already saved under the old keys will no longer
     * be found.
     */
    private static final String SAVED_ACTIVIES = "Saved Activities";
    private static final String SHOW_OPENING = "ShowOpening";
    private static final String TOKEN = "Token";
    private static final String GUIDE_INFO_ID = "Guide_info_id";
    
    private static final String HAS_CREATED_ACTIVITY = "Has created activity";

    private static final String UDID = "UDID";
    
    private static final String SAVE_TO_CALENDAR = "Save_To_Calendar";
    
    private static final String BONUS_POINT_RECEIVED = "Bonus_point_received";
    private static final String BAIDU_CHANNEL_ID = "Baidu_Channel_id";
    private static final String LOGIN_MOBILE_NUM = "Login_Mobile_Num";
    
    /**
     * The file is named after the package name and opened in MODE_PRIVATE; every getter and setter
     * below goes through this method.
     */
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
    
    public static void setUDID(Context context, String UDID_string){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putString(UDID, UDID_string).commit();
    }
    
    public static String getUDID(Context context) {
        // Null means no UDID has been stored yet.
        return get(context).getString(UDID, null);
    }
    
    public static void setSavedActivity(Context context, String string){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putString(SAVED_ACTIVIES, string).commit();
    }
    
    public static String getSavedActivities(Context context) {
        return get(context).getString(SAVED_ACTIVIES, null);
    }
    
    public static void setShowOpening(Context context, Boolean show) {
        SharedPreferences sharePreferences = get(context);
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putBoolean(SHOW_OPENING, show).commit();
    }
    
    public static Boolean isShowOpening(Context context) {
        // Defaults to true, so the opening is shown until setShowOpening(false) is stored.
        return get(context).getBoolean(SHOW_OPENING, true);
    }
    
    public static void setToken(Context context, String string){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putString(TOKEN, string).commit();
    }
    
    public static String getToken(Context context) {
        // Null means the user has no saved session token.
        return get(context).getString(TOKEN, null);
    }
    
    public static void setGuideID(Context context, String string){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putString(GUIDE_INFO_ID, string).commit();
    }
    
    public static String getGuideID(Context context) {
        return get(context).getString(GUIDE_INFO_ID, null);
    }
    
    public static void setHasCreatedActivity(Context context, Boolean hasCreatedActivity){
        SharedPreferences sharePreferences = get(context);
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putBoolean(HAS_CREATED_ACTIVITY, hasCreatedActivity).commit();
    }
    
    public static Boolean getHasCreatedActivity(Context context) {
        // Defaults to false until an activity creation is recorded.
        return get(context).getBoolean(HAS_CREATED_ACTIVITY, false);
    }
    
    public static void setSaveToCalendar(Context context, int saveMode){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putInt(SAVE_TO_CALENDAR, saveMode).commit();
    }
    
    public static int getSaveToCalendar(Context context){
    	// Defaults to mode 1 when the user never chose a mode.
    	return get(context).getInt(SAVE_TO_CALENDAR, 1);
    }
    
    public static void setBonusReceived(Context context, int received){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putInt(BONUS_POINT_RECEIVED, received).commit();
    }
    
    public static int getBonusReceived(Context context){
    	// -1 is the default and stands apart from any value that was stored.
    	return get(context).getInt(BONUS_POINT_RECEIVED, -1);
    }
    
    public static void setBaiduChannelId(Context context, String channelId){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putString(BAIDU_CHANNEL_ID, channelId).commit();
    }
    
    public static String getBaiduChannelId(Context context){
    	// Defaults to an empty string rather than null, unlike the other string getters.
    	return get(context).getString(BAIDU_CHANNEL_ID, "");
    }
    
    /**
     * Stored under the mobile-number key; getLoginID reads the same key.
     */
    public static void setLoginID(Context context, String loginMobileNum){
        SharedPreferences sharePreferences = get(context);
        sharePreferences.edit().putString(LOGIN_MOBILE_NUM, loginMobileNum).commit();
    }
    
    public static String getLoginID(Context context){
    	return get(context).getString(LOGIN_MOBILE_NUM, null);
    }

}
