// Stand-in for the Weibo SDK's share service: by default a phone without Weibo (shares fail); a test may let them succeed.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class WeiboShareSDK {

	private static boolean sShareSucceeds;

	/**
	 * For tests: whether the Weibo app is there and shares succeed (true) or not (false, the default).
	 */
	public static void setShareSucceeds(boolean succeeds) {
		sShareSucceeds = succeeds;
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			// Replies go to the handler last given to handleWeiboResponse, as the Weibo app's return would.
			IWeiboHandler.Response mHandler;

			@Override
			public boolean registerApp() {
				return sShareSucceeds;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return sShareSucceeds;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return sShareSucceeds ? 10351 : -1;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				// Only stores the handler; the Weibo SDK parses the reply from the intent.
				mHandler = handler;
				return false;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				// Answers on the main thread instead of opening the Weibo app; no stored handler,
				// no answer.
				final IWeiboHandler.Response handler = mHandler;
				final BaseResponse response = new BaseResponse();
				response.errCode = sShareSucceeds ? 0 : 2;
				if (handler != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							handler.onResponse(response);
						}
					});
				}
				return sShareSucceeds;
			}
		};
	}
}
