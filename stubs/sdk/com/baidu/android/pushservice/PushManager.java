// Stand-in for the Baidu push SDK: no push service is started, so no message ever arrives.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	/**
	 * The builder is ignored here, whereas the Baidu push SDK uses it to lay out notifications
	 * with this id.
	 */
	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
	}
}
