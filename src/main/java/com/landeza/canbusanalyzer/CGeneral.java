/*
 * Holds static state shared across the app: the log tag, a Context and Resources that other
 * classes read once they are set, and the storage flags. checkSafUse sets isSafUse on Android 11
 * and later.
 */
package com.landeza.canbusanalyzer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class CGeneral {

	public static final String APP_NAME = "CanBusAnalyzer";
	public static final String APP_TAG  = APP_NAME;

	public static Context   context;
	public static Resources resources;

	public static boolean isSafUse = false;
	public static boolean skipAdapterCheck = false;

	public static void checkSafUse() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			isSafUse = true;
		}
	}

	public static String getResString(int resId) {
		return resources.getString(resId);
	}

}
