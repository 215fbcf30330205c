/*
 * Static helpers shared across screens: gated logging, one-time device and screen configuration,
 * input checks, bitmap decoding and alert display. initialConfigurations writes the global
 * Configure fields, so it should run before code that reads them. Both showAlert forms end in the
 * host BaseFragmentActivity; the integer form resolves resource ids to strings and passes them to
 * the string form.
 */
package com.lordavo.guide;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.lordavo.guide.base.BaseFragmentActivity;
import com.lordavo.guide.fragment.PersonalInfoFragment;
import com.lordavo.guide.widget.BitmapUtils;

import java.io.InputStream;

public class Utility {
	private static final String TAG = "LordavoGuide";

	public static void Log(String msg) {
		Log(TAG, msg);
	}

	public static void Log(String tag, String msg) {
		// String.valueOf prints a null message as "null" instead of passing null on.
		if (Configure.SHOW_LOG)
			android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void Error(String msg) {
		if (Configure.SHOW_ERROR)
			android.util.Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * Fills the Configure.SYSTEM_* and SCREEN_* fields and stores the device id as the UDID.
	 */
	public static void initialConfigurations(Activity activity) {
		// A lookup failure leaves the app version and name unchanged; the build, screen and UDID
		// values below are still set.
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			Configure.SYSTEM_APP_VERSION = info.versionName;
			Configure.SYSTEM_APP_NAME = String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Configure.SYSTEM_DEVICE_NAME = Build.MODEL;
		Configure.SYSTEM_PACKAGE_NAME = activity.getPackageName();
		Configure.SYSTEM_SDK_VERSION = Build.VERSION.RELEASE;
		Configure.SYSTEM_API_LEVEL = Build.VERSION.SDK_INT;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Configure.SCREEN_WIDTH = dm.widthPixels;
		Configure.SCREEN_HEIGHT = dm.heightPixels;
		Configure.SCREEN_DENSITY = dm.density;
		Configure.SCREEN_DPI = dm.densityDpi;

		Preferences.setUDID(activity, Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID));
	}

	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * A mainland mobile number: 11 digits starting with 13 to 19.
	 */
	public static boolean isMobileNO(String mobile) {
		// matches() needs the whole string to fit, so "13812345678" passes, while "+8613812345678"
		// and the 10-digit "1381234567" fail.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/**
	 * 6 to 16 characters, letters and digits only, with at least one of each.
	 */
	public static boolean passwordFormatCorrect(String pwd) {
		// The two lookaheads each require one letter and one digit somewhere, and the character
		// class then allows only those characters. So "abc123" passes, while "abcdef" and
		// "abc_123" fail.
		return pwd != null && pwd.matches("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,16}");
	}

	public static boolean validateEmailAddressPattern(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String encodeBitmap(Bitmap bmp) {
		return PersonalInfoFragment.encodeBitmap(bmp);
	}

	public static Bitmap resizeWeixinBmp(Bitmap bmp, int size) {
		// Scales to a square of size by size pixels.
		return BitmapUtils.resizeBitmap(bmp, size, size);
	}

	/**
	 * Decodes the image at uri, subsampled by a power of two to no less than reqWidth x reqHeight.
	 * Returns null if it cannot be read.
	 */
	public static Bitmap decodeSampledBitmapFromUri(ContentResolver cr, Uri uri, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into outWidth and outHeight, so no pixels
			// are allocated. The stream is then reopened, because the first pass has consumed it.
			options.inJustDecodeBounds = true;
			InputStream is = cr.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			options.inSampleSize = 1;
			// Doubles the sample size while the halved result still meets both requested sizes.
			// Example: a 4000x3000 image with 1200x1200 requested halves once to 2000x1500, which
			// still fits. The next halving, 1000x750, does not fit, so the loop stops at 2 and the
			// image decodes at 2000x1500.
			while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
					&& options.outHeight / (options.inSampleSize * 2) >= reqHeight)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			is = cr.openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Ids of 0 or less stand for no title, message or button.
	 */
	public static void showAlert(Context context, int titleId, int msgId, int posId, int negId,
			DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener,
			boolean cancelable) {
		// Example: titleId 0 becomes a null title and negId 0 a null label, so the dialog has no
		// title and no negative button.
		showAlert(context, getString(context, titleId), getString(context, msgId), getString(context, posId),
				getString(context, negId), posListener, negListener, cancelable);
	}

	/**
	 * A null label leaves that button out; a null title or message is not set. Shown through the
	 * hosting BaseFragmentActivity's showAlert.
	 */
	public static void showAlert(Context context, String title, String msg, String pos, String neg,
			DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener,
			boolean cancelable) {
		Context c = context;
		// Unwraps wrapper contexts, such as a theme wrapper around the activity, until it reaches
		// the BaseFragmentActivity. The context must lead to one, since the result is cast to it.
		while (c instanceof ContextWrapper && !(c instanceof BaseFragmentActivity))
			c = ((ContextWrapper) c).getBaseContext();
		((BaseFragmentActivity) c).showAlert(title, msg, pos, neg, posListener, negListener, cancelable);
	}

	private static String getString(Context context, int id) {
		return id > 0 ? context.getString(id) : null;
	}
}
