package com.lordavo.guide.widget;

import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Scales down to fit within destWidth x destHeight, keeping the aspect ratio. Bitmaps that
	 * already fit are returned as is. E.g. 800x400 into 400x400 gives 400x200. The side that
	 * overshoots the box's shape sets the scale: 800x400 into 600x100 gives 200x100.
	 */
	public static Bitmap resizeBitmap(Bitmap input, int destWidth,int destHeight) {
		int srcWidth = input.getWidth();
		int srcHeight = input.getHeight();
		boolean needsResize = false;
		if (srcWidth > destWidth || srcHeight > destHeight) {

			needsResize = true;
			if ((float) srcWidth / srcHeight > (float) destWidth / destHeight) {
				float p = (float) destWidth / (float) srcWidth;
				destHeight = (int) (srcHeight * p);
			} else {
				float p = (float) destHeight / (float) srcHeight;
				destWidth = (int) (srcWidth * p);
			}

		}
		if (needsResize) {
			return Bitmap.createScaledBitmap(input, destWidth, destHeight,true);
		} else
			return input;
	}

}
