/*
 * Handles push registration broadcasts. The extras are checked in a fixed order: an "error" extra
 * is only logged, an "unregistered" extra removes the stored token, and a "registration_id" extra
 * is saved and then sent to the server. Because of that order, an intent that carries both an
 * error and a token only logs the error. The token is kept in private shared preferences under one
 * key.
 */
package com.ellanex.fieldnet.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;

/**
 * Broadcast receiver for push registration results. Stores or removes the
 * registration token in the preferences and sends a new token to the server.
 * 
 */
public class RegistrationReceiver extends BroadcastReceiver {

	private static final String KEY = "c2dmPref";
	private static final String REGISTRATION_KEY = "registrationKey";

	@Override
	public void onReceive(Context context, Intent intent) {
		String token = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
			String error = intent.getStringExtra("error");
			Log.w(this.getClass().getName(), "registration failed: " + error);
		} else if (intent.getStringExtra("unregistered") != null) {
			Log.d(this.getClass().getName(), "unregistered");
			SharedPreferences.Editor editor = context.getSharedPreferences(
					KEY, Context.MODE_PRIVATE).edit();
			editor.remove(REGISTRATION_KEY);
			// commit() writes synchronously, so the token is already removed when onReceive
			// returns.
			editor.commit();
		} else if (token != null) {
			Log.d(this.getClass().getName(), "registration token received");
			SharedPreferences.Editor editor = context.getSharedPreferences(
					KEY, Context.MODE_PRIVATE).edit();
			editor.putString(REGISTRATION_KEY, token);
			editor.commit();
			Log.i(this.getClass().getName(), "received push token");
			// onReceive runs on the main thread, so the network post is done on an AsyncTask. The
			// token is already committed locally before the post starts.
			new NotificationTokenTask(token, context).execute((Object) null);
		}
	}

	private class NotificationTokenTask extends
			AsyncTask<Object, Object, Object> {
		private final String token;
		private final Context context;

		private NotificationTokenTask(String token, Context context) {
			this.token = token;
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				Connection
						.post(
								"user/push",
								AndroidUtils.getInstance()
										.createPushTokenParams(token, context),
								context);
			} catch (MessagingException m) {
				// A failed post is only logged and is not retried here. The stored token stays, so
				// a later registration broadcast is the only thing that resends it.
				Log.w(RegistrationReceiver.class.getName(), "posting push token failed", m);
			}
			return null;
		}
	}

}
