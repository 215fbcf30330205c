// Stand-in for the Weibo SDK's app key holder; the values are not used here.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
