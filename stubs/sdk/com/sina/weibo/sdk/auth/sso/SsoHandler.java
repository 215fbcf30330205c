// Stand-in for the Weibo SDK's sign-in: by default a phone without Weibo (cancelled); a test may set a Weibo user.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private static String sUid, sToken;

	/**
	 * For tests: the Weibo user that authorize returns (null uid: none, authorize is cancelled).
	 */
	public static void setSignedInUser(String uid, String token) {
		sUid = uid;
		sToken = token;
	}

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	/** Answers later on the main thread, as the reply from the Weibo app would. */
	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", sUid);
		values.putString("access_token", sToken);
		values.putString("expires_in", "7776000");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A null uid means cancel here, where the Weibo SDK without its app falls back to
				// a web sign-in page.
				if (values.getString("uid") == null) {
					listener.onCancel();
				} else {
					listener.onComplete(values);
				}
			}
		});
	}

	/** The reply goes straight to the listener here, so no activity result ever carries it. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
