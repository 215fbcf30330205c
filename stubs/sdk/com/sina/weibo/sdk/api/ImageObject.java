// Stand-in for the Weibo SDK's image share content.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {

	Bitmap mImage;

	public void setImageObject(Bitmap image) {
		// Only keeps the bitmap; the Weibo SDK compresses it into the imageData bytes.
		mImage = image;
	}
}
