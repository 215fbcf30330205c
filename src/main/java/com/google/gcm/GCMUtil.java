/*
 * Starts and stops GCM registration and stores an on/off flag in preferences named after the app
 * package. registerGCM checks the device and the manifest, requests registration under a fixed
 * sender id and records "on". unregisterGCM sends the unregister intent only when a registration
 * id exists. SERVER_URL is a mutable static that setServerUrl can replace at runtime.
 */
package com.google.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.lordavo.guide.Configure;

public final class GCMUtil {
	public static String SERVER_URL = Configure.API_GCM;

	public static final String TAG = "GCMUtil";
	public static final String KEY_GCM = "gcm";

	public static void setGCMStatus(String GCMStatus, Context aContext) {
		SharedPreferences settings = aContext.getSharedPreferences(
				aContext.getApplicationContext().getPackageName(),
				aContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_GCM, GCMStatus);
		editor.commit();
	}

	public static String getGCMStatus(Context aContext) {
		SharedPreferences settings = aContext.getSharedPreferences(
				aContext.getApplicationContext().getPackageName(),
				aContext.MODE_PRIVATE);
		// Returns null until setGCMStatus has been called once.
		return settings.getString(KEY_GCM, null);
	}

	// Android 註冊 GCM 的過程
	public static void registerGCM(Context aContext) {

		GCMRegistrar.checkDevice(aContext);

		GCMRegistrar.checkManifest(aContext);

		final String regId = GCMRegistrar.getRegistrationId(aContext);

		Log.d("GCMUtil", "GCMRegistrar: register: " + regId);

		GCMRegistrar.register(aContext, "YOUR_GCM_SENDER_ID");

		// The flag is set as soon as registration is requested, before any result arrives.
		setGCMStatus("on", aContext);
	}

	// 如果曾經註冊過則取消註冊 GCM
	public static void unregisterGCM(Context aContext) {
		final String regId = GCMRegistrar.getRegistrationId(aContext);
		Log.d("GCMUtil", "GCMRegistrar: not register: " + regId);
		// An empty registration id means the device never registered, so no unregister intent is
		// sent.
		if (!regId.equals("")) {
			// 向 GCM 服務送出取消註冊的請求
			Intent rmintent = new Intent(
					"com.google.android.c2dm.intent.UNREGISTER");
			rmintent.putExtra("app", PendingIntent.getBroadcast(aContext, 0,
					new Intent(), 0));
			aContext.startService(rmintent);

		}
	}
	
	public static void setServerUrl(String server_url){
		SERVER_URL = server_url;
	}

}
