package com.alderen.sms.util;

import android.util.Log;

/**
 * Writes the app's messages to the Android log.
 */
public class CommonHelper {
	private static final String TAG = "SMS";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}
}
