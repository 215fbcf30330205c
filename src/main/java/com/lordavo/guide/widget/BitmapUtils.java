package com.lordavo.guide.widget;

import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Scales down to fit within destWidth x destHeight, keeping the aspect ratio. Bitmaps that
	 * already fit are returned as is. E.g. 800x400 into 400x400 gives 400x200.
	 */
	public static Bitmap resizeBitmap(Bitmap input, int destWidth,int destHeight) {
		int srcWidth = input.getWidth();
		int srcHeight = input.getHeight();
		boolean needsResize = false;
		if (srcWidth > destWidth || srcHeight > destHeight) {

			needsResize = true;
			if (srcWidth > srcHeight && srcWidth > destWidth) {
				float p = (float) destWidth / (float) srcWidth;
				destHeight = (int) (srcHeight * p);
			} else {
				float p = (float) destHeight / (float) srcHeight;
				destWidth = (int) (srcWidth * p);
			}

		}
		if (needsResize) {
			Bitmap output = Bitmap.createScaledBitmap(input, destWidth, destHeight,true);
			return output;
		} else
			return input;
	}

}
