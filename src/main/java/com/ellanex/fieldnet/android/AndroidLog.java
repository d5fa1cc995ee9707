package com.ellanex.fieldnet.android;

import android.util.Log;

/**
 * Shared logger for warnings, under the tag "AndroidLog".
 */
public class AndroidLog {

	private static final String TAG = "AndroidLog";
	private static final AndroidLog INSTANCE = new AndroidLog();

	public static AndroidLog getInstance() {
		return INSTANCE;
	}

	public void w(String message) {
		Log.w(TAG, message);
	}
}
