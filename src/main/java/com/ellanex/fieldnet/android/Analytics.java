package com.ellanex.fieldnet.android;

import android.content.Context;
import android.util.Log;

/**
 * Page-view tracking. No analytics service is available, so each page view is written to the log.
 */
public class Analytics {

	private static final String TAG = "Analytics";
	private static Analytics instance;

	public static synchronized Analytics getAnalytics(Context context) {
		if (instance == null)
			instance = new Analytics();
		return instance;
	}

	/** Ends the session; the next getAnalytics starts a new one. */
	public static synchronized void stopAnalytics(Context context) {
		instance = null;
	}

	public void trackPageView(String path) {
		Log.i(TAG, "page view " + path);
	}
}
