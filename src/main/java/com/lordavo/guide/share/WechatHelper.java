/*
 * getInstance creates the API client once, registering the app id with WeChat, and after that only
 * swaps in the caller's activity. shareToWeixin wraps the URL, title and description in a webpage
 * message and adds a scaled thumbnail when one is given. It sends the message with a transaction
 * id built from the current time, and shows a toast on the latest activity if the send is refused.
 */
package com.lordavo.guide.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.lordavo.guide.R;
import com.lordavo.guide.widget.BitmapUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Process-wide singleton that shares web pages to WeChat. The reply does not come back here:
 * WeChat opens WXEntryActivity, which records the outcome for PreviewWebFragment.
 */
public class WechatHelper {

	private static final String APPID = "YOUR_WECHAT_APP_ID";
	// WeChat refuses thumbnails over 32 KB, so the page image is scaled down to fit this square.
	private static final int THUMB_SIZE = 150;

	private static WechatHelper instance;
	IWXAPI mApi;
	Activity mActivity;

	/**
	 * A web page to share; thumb may be null.
	 */
	public static class ShareContentWebpage {
		public String title;
		public String description;
		public String url;
		public Bitmap thumb;

		public ShareContentWebpage(String title, String description, String url, Bitmap thumb) {
			this.title = title;
			this.description = description;
			this.url = url;
			this.thumb = thumb;
		}
	}

	/**
	 * As in QQHelper, the activity that asks last is the one kept.
	 */
	public static WechatHelper getInstance(Activity activity) {
		if (instance == null) {
			instance = new WechatHelper(activity);
		}
		instance.mActivity = activity;
		return instance;
	}

	private WechatHelper(Activity activity) {
		mActivity = activity;
		mApi = WXAPIFactory.createWXAPI(activity, APPID, false);
		mApi.registerApp(APPID);
	}

	/**
	 * scene is WeChat's target: 0 a chat, 1 the timeline (moments).
	 */
	public void shareToWeixin(ShareContentWebpage content, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = content.url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = content.title;
		msg.description = content.description;
		if (content.thumb != null) {
			msg.setThumbImage(BitmapUtils.resizeBitmap(content.thumb, THUMB_SIZE, THUMB_SIZE));
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The prefix plus the current time in milliseconds gives each share its own transaction
		// id.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		// False when WeChat is missing or refuses the request; then no reply will come.
		if (!mApi.sendReq(req)) {
			// The toast uses whichever activity last called getInstance.
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.wechat_share_failure),
					Toast.LENGTH_LONG).show();
		}
	}
}
