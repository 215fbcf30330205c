// Stand-in for the WeChat SDK: by default a phone without WeChat (sendReq returns false); a test may set a user or let shares succeed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";

	private static String sAuthCode;
	private static boolean sShareSucceeds;

	/**
	 * For tests: the auth code a WeChat sign-in returns (null: none, sendReq(SendAuth.Req) returns false).
	 */
	public static void setSignedInUser(String authCode) {
		sAuthCode = authCode;
	}

	/**
	 * For tests: whether shares succeed (true) or sendReq returns false (false, the default).
	 */
	public static void setShareSucceeds(boolean succeeds) {
		sShareSucceeds = succeeds;
	}

	/**
	 * appId and checkSignature are ignored; the WeChat SDK checks WeChat's app signature when
	 * checkSignature is true.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return sAuthCode != null || sShareSucceeds;
			}

			/** As WeChat does, the reply starts the app's wxapi.WXEntryActivity; handleIntent reads it there. */
			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent();
				if (req instanceof SendAuth.Req) {
					if (sAuthCode == null) {
						return false;
					}
					intent.putExtra(EXTRA_CODE, sAuthCode);
				} else if (!sShareSucceeds) {
					return false;
				}
				// Always ERR_OK here; WeChat also answers ERR_USER_CANCEL or ERR_AUTH_DENIED,
				// which this never sends.
				intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResp resp;
				if (intent.hasExtra(EXTRA_CODE)) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.token = intent.getStringExtra(EXTRA_CODE);
					resp = auth;
				} else {
					resp = new SendMessageToWX.Resp();
				}
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
