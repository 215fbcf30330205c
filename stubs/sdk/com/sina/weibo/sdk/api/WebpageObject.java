// Stand-in for the Weibo SDK's web page share content.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject extends BaseMediaObject {

	public String title, description, actionUrl, defaultText;
	Bitmap mThumb;

	public void setThumbImage(Bitmap thumb) {
		// Kept as a bitmap here; the Weibo SDK stores compressed thumbData bytes instead.
		mThumb = thumb;
	}
}
