// Stand-in for the QQ SDK: by default a phone without QQ (login cancelled, share fails); a test may set a QQ user.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static String sOpenId, sAccessToken;
	private static boolean sShareSucceeds;

	private String mOpenId;

	/**
	 * For tests: the QQ user that a login returns (null openId: none, login is cancelled).
	 */
	public static void setSignedInUser(String openId, String accessToken) {
		sOpenId = openId;
		sAccessToken = accessToken;
	}

	/**
	 * For tests: whether shares complete (true) or fail (false, the default).
	 */
	public static void setShareSucceeds(boolean succeeds) {
		sShareSucceeds = succeeds;
	}

	public static Tencent createInstance(String appId, Context context) {
		// Ignores appId and context and makes a new instance per call, while the QQ SDK keeps one
		// shared instance for the app id.
		return new Tencent();
	}

	public boolean isSessionValid() {
		// Counts only a login on this instance; the QQ SDK also checks the access token and its
		// expiry.
		return mOpenId != null;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		return login(scope, listener);
	}

	public int login(android.support.v4.app.Fragment fragment, String scope, IUiListener listener) {
		return login(scope, listener);
	}

	private int login(String scope, final IUiListener listener) {
		final String openId = sOpenId;
		final JSONObject values = new JSONObject();
		try {
			values.put("openid", openId);
			values.put("access_token", sAccessToken);
			values.put("expires_in", 7776000);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (openId == null) {
					listener.onCancel();
				} else {
					mOpenId = openId;
					listener.onComplete(values);
				}
			}
		});
		return 0;
	}

	public void logout(Context context) {
		mOpenId = null;
	}

	/** Login results go straight to the listener here, so no activity result ever carries them. */
	public void handleLoginData(Intent data, IUiListener listener) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(listener);
	}

	public void story(Activity activity, Bundle params, IUiListener listener) {
		share(listener);
	}

	private void share(final IUiListener listener) {
		final boolean succeeds = sShareSucceeds;
		post(new Runnable() {
			@Override
			public void run() {
				if (succeeds) {
					listener.onComplete(new JSONObject());
				} else {
					listener.onError(new UiError(-6, "QQ is not installed"));
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
