// Stand-in for the Baidu analytics SDK: records nothing and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void setAppChannel(Context context, String channel, boolean save) {
	}

	/**
	 * Ignored here; the Baidu SDK starts a new session after this many seconds away.
	 */
	public static void setSessionTimeOut(int seconds) {
	}

	public static void setLogSenderDelayed(int seconds) {
	}

	public static void setDebugOn(boolean on) {
	}
}
