/*
 * Keeps one shared username and password, loaded from the first settings row the first time
 * getInstance is called. load copies both values from that row, and store writes only the password
 * back to it. The valid flag is true after a load only when both values are non-null.
 */
package com.ellanex.fieldnet.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SettingsDAO;

public class Credentials {

	private static Credentials INSTANCE;
	
	/**
	 * Synchronized so only one instance is ever created and loaded; later calls ignore the context
	 * and return the cached instance.
	 */
	public static synchronized Credentials getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new Credentials();
			INSTANCE.load(context);
		}
		return INSTANCE;
	}
	
	private String username;
	private String password;
	private boolean isValid;
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public void load(Context context) {
		SQLiteDatabase db = DAO.getInstance().getDatabase(context);
		SettingsDAO settingsDao = DAO.getInstance().getDAO(SettingsDAO.class);
		Settings settings = settingsDao.readFirst(db);
		// With no settings row, the fields keep their current values, so a fresh instance stays
		// with null values and invalid.
		if (settings != null) {
			username = settings.getUsername();
			password = settings.getPassword();
			isValid = (username != null && password != null);
		}
	}
	
	public void store(Context context) {
		SQLiteDatabase db = DAO.getInstance().getDatabase(context);
		SettingsDAO settingsDao = DAO.getInstance().getDAO(SettingsDAO.class);
		Settings settings = settingsDao.readFirst(db);
		// Only the password is written back, and only into an existing first row; when there is
		// none, nothing is stored.
		if (settings != null) {
			settings.setPassword(password);
			settingsDao.updatePassword(settings, db);
		}
	}

}
