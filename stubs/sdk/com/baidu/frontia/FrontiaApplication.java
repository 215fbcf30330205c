// Stand-in for the Baidu Frontia (push) application base: nothing to set up.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {

	public static void initFrontiaApplication(Context context) {
	}
}
