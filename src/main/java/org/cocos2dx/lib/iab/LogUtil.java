package org.cocos2dx.lib.iab;

import android.util.Log;

/**
 * Logging of the billing code. Level 1 is verbose, used on every status read and change.
 */
public class LogUtil {
	static private final String TAG = "DDIAB";

	public static void log(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}
	public static void log(Object msg, int level) {
		Log.println(level == 1 ? Log.VERBOSE : Log.DEBUG, TAG, String.valueOf(msg));
	}
	public static void log(Object msg, Throwable ex) {
		Log.e(TAG, String.valueOf(msg), ex);
	}
}
