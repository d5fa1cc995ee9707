package com.ellanex.fieldnet.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.ellanex.fieldnet.android.app.LoginActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide helpers: unit and colour conversion, dialogs, fragment navigation, preferences and push
 * registration.
 */
public class AndroidUtils {

	private static final AndroidUtils INSTANCE = new AndroidUtils();

	public static AndroidUtils getInstance() {
		return INSTANCE;
	}

	public float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	public float convertPixelsToDp(float px, Context context) {
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/**
	 * May be called from any thread. The activity is finished by the first call, so further calls
	 * for it (concurrent authentication errors) open no second login screen.
	 */
	public void showLoginPage(final boolean showAuthError, final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (activity.isFinishing())
					return;
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.putExtra(LoginActivity.SHOW_AUTHENTICATION_ERROR, showAuthError);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		});
	}

	/** Hides, not detaches, the current fragment: it stays resumed to hear the pushed one's broadcasts (group picker). */
	public void pushFragment(FragmentManager fragmentManager, int containerId, Fragment current, Fragment next) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.hide(current);
		ft.add(containerId, next);
		ft.addToBackStack(null);
		ft.commit();
	}

	public Dialog createProgressDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public AlertDialog createDialog(Context context, String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}

	public int alpha(int color, int alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	public int darker(int color) {
		return blend(color, 0);
	}

	public int lighter(int color) {
		return blend(color, 255);
	}

	// Moves each channel a fifth of the way towards the target, keeping alpha.
	private int blend(int color, int target) {
		return Color.argb(Color.alpha(color), (Color.red(color) * 4 + target) / 5,
				(Color.green(color) * 4 + target) / 5, (Color.blue(color) * 4 + target) / 5);
	}

	public int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	private SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void savePreferences(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public void savePreferences(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public String getPreference(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public boolean hasMapVisited(Context context) {
		return getPreferences(context).getBoolean("MAP_VISIT", false);
	}

	public boolean hasDripVisited(Context context) {
		return getPreferences(context).getBoolean("DRIP_VISIT", false);
	}

	public boolean hasEndGunsVisited(Context context) {
		return getPreferences(context).getBoolean("END_GUNS", false);
	}

	/** A null token sends "", which unregisters this device from the user. */
	public Map<String, Object> createPushTokenParams(String token, Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token == null ? "" : token);
		params.put("deviceType", "android");
		return params;
	}

	/** The answer comes to push.RegistrationReceiver; a device without the push service is skipped. */
	public void registerForPushNotifications(Activity activity) {
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			intent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			activity.startService(intent);
		} catch (Exception e) {
			Log.w("AndroidUtils", "push registration unavailable: " + e);
		}
	}

	public boolean isSupportsActionBar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
