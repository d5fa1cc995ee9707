package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SettingsDAO;
import com.ellanex.fieldnet.android.model.NotificationSetting;
import com.ellanex.fieldnet.android.model.Settings;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the settings from an json object and stores the result in the database.
 * 
 */
public class SettingsParser extends Operation {

	private final String username;
	private final JSONObject data;

	/**
	 * Creates a new settings parser operation.
	 * 
	 * @param username
	 *            The username.
	 * @param data
	 *            The json data to parse.
	 */
	public SettingsParser(String username, JSONObject data, Activity context) {
		super(context);
		this.username = username;
		this.data = data;
	}

	
	/**
	 * Rebuilds the user's notification list from the keys of "alerts". Without "alerts" the
	 * settings are saved with an empty list. A JSON error skips setTransactionSuccessful, so
	 * nothing is saved, and it is rethrown as OperationException.
	 */
	@Override
	public void main() throws OperationException {
		try {
			// start a transaction
			SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
			SettingsDAO dao = DAO.getInstance().getDAO(SettingsDAO.class);
			db.beginTransaction();
			try {
				// get the settings of the specified user
				Settings s = dao.read(username, db);

				// set the email
				s.setEmail(JSONUtils.getString(data, "email"));

				// set the phone
				s.setPhone(JSONUtils.getString(data, "phone"));

				// clear the user's notification settings
				s.getNotifications().clear();

				// get the root alert element
				if (data.has("alerts")) {
					
	             	JSONObject alerts = data.getJSONObject("alerts");
					Iterator<?> iter = alerts.keys();
					while (iter.hasNext()) {
						if (isCancelled()) {
							// Returning skips setTransactionSuccessful, so the email, phone and
							// notification changes roll back and no broadcast is sent.
							return;
						}

						String name = (String) iter.next();
						s.getNotifications()
								.add(new NotificationSetting(name, alerts
										.getJSONObject(name).getString("label"),
										alerts.getJSONObject(name).getBoolean(
												"value")));

						// yield
						yield();
					}
				}
				// save
				dao.update(s, db);
				// transaction set successful
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// notify for settings change
			Intent intent = new Intent("SETTINGS_UPDATE");
			// Receivers use the extra to tell which user's settings changed.
			intent.putExtra("username", username);
			getContext().sendBroadcast(intent);

		} catch (JSONException e) {
			throw new OperationException(e);

		}
	}
}
