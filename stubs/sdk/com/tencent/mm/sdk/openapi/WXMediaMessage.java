// Stand-in for the WeChat SDK's share message.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public String title, description;
	public WXWebpageObject mediaObject;
	Bitmap mThumb;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap thumb) {
		// Kept as a bitmap here; the WeChat SDK compresses it into thumbData bytes.
		mThumb = thumb;
	}
}
