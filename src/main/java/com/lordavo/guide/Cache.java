/*
 * Stores and reads images as PNG files in the app's cache directory, each file named by its image
 * name. getImage expects a name that isImageCached has already confirmed.
 */
package com.lordavo.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image files kept in the app's cache directory, one file per image name.
 */
public class Cache {

	public static boolean isImageCached(Context context, String name) {
		return name != null && getFile(context, name).exists();
	}

	public static Bitmap getImage(Context context, String name) {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(getFile(context, name).getPath());
	}

	/**
	 * Does nothing without a context or a name. Write failures are only logged.
	 */
	public static void saveImage(Context context, String name, Bitmap bmp) {
		if (context == null || name == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(getFile(context, name));
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.Error("Cache: cannot save " + name);
		}
	}

	private static File getFile(Context context, String name) {
		return new File(context.getCacheDir(), name);
	}
}
