/*
 * Keeps account settings in the settings table and their notification switches in
 * notification_settings, linked by settings_id. create and update write the parent row first,
 * because each child row takes the parent's id, and delete removes children before the parent;
 * each of these runs in one transaction so parent and children change together. Every read goes
 * through the private read, which loads each settings row's notifications with a second query.
 * updatePassword writes one column outside any transaction.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ellanex.fieldnet.android.model.NotificationSetting;
import com.ellanex.fieldnet.android.model.Settings;

import java.util.LinkedList;
import java.util.List;

public class SettingsDAO {

    private static final String TABLE_NAME = "settings";
    /**
     * Rows here refer to a settings row by settings_id and are read back ordered by name.
     */
    public static final String NOTIFICATION_TABLE_NAME="notification_settings";

    public void create(Settings settings, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            long id = db.insert(TABLE_NAME, null, values(settings));

            // The id must be set before the loop, since values(settings, ...) copies it into each
            // notification row as settings_id.
            settings.setId(id);

            for(NotificationSetting notificationSetting:settings.getNotifications()){
                id=db.insert(NOTIFICATION_TABLE_NAME, null, values(settings, notificationSetting));
                notificationSetting.setId(id);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Settings readFirst(SQLiteDatabase db){
        // No filter and a limit of 1, so which row comes first is left to SQLite; an empty table
        // gives null.
        List<Settings> settings=read(null, null, 1, db);
        return !settings.isEmpty()? settings.get(0):null;
    }

    public Settings read(String username, SQLiteDatabase db) {
        // upper on both sides makes the username match ignore case; the limit of 1 keeps a single
        // row when several match.
        List<Settings> settings = read("upper(username) = upper(?)", new String[]{username}, 1, db);
        return settings.isEmpty() ? null : settings.get(0);
    }

    public List<Settings> read(SQLiteDatabase db) {
        return read(null, null, 0, db);
    }

    private List<Settings> read(String whereClause, String[] args, int limit, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // A limit of 0 is passed as null, giving no LIMIT clause; any other value, such as 1,
            // is sent as text.
            cursor = db.query(TABLE_NAME, new String[]{BaseColumns._ID, "username", "password", "email", "phone"}, whereClause, args, null, null, null, limit == 0 ? null : String.valueOf(limit));
            List<Settings> result = new LinkedList<Settings>();
            while (cursor.moveToNext()) {
                Settings settings = new Settings();
                settings.setId(cursor.getLong(0));
                settings.setUsername(cursor.getString(1));
                settings.setPassword(cursor.getString(2));
                settings.setEmail(cursor.getString(3));
                settings.setPhone(cursor.getString(4));

                result.add(settings);

                Cursor nameCursor=null;
                try {
                    // One extra query per settings row, sorted by name; val counts as on only when
                    // it equals 1.
                    nameCursor=db.query(NOTIFICATION_TABLE_NAME, new String[]{BaseColumns._ID, "name","label", "val"}, "settings_id = ?", new String[]{String.valueOf(settings.getId())}, null, null,"name");
                    while (nameCursor.moveToNext()) {
                        settings.getNotifications().add(new NotificationSetting(nameCursor.getLong(0), nameCursor.getString(1), nameCursor.getString(2), nameCursor.getInt(3)==1));
                    }
                } finally{
                    if (nameCursor != null && !nameCursor.isClosed()) {
                        nameCursor.close();
                    }
                }
            }
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    public void update(Settings settings, SQLiteDatabase db) {
        try {
            db.beginTransaction();

            db.update(TABLE_NAME, values(settings), BaseColumns._ID + " = ?", new String[]{String.valueOf(settings.getId())});

            // Notifications are replaced, not merged: all old rows are deleted and the current
            // list reinserted, so each notification gets a new id.
            db.delete(NOTIFICATION_TABLE_NAME, "settings_id = ?", new String[]{String.valueOf(settings.getId())});

            for(NotificationSetting notificationSetting:settings.getNotifications()){
                long id=db.insert(NOTIFICATION_TABLE_NAME, null, values(settings, notificationSetting));
                notificationSetting.setId(id);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updatePassword(Settings settings, SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put("password", settings.getPassword());
        // No transaction here; only the password column of the row with this id changes, and
        // notifications are untouched.
        db.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[]{String.valueOf(settings.getId())});
    }

    public void delete(long id, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // Children go first so no notification row is left pointing at a removed settings id.
            db.delete(NOTIFICATION_TABLE_NAME, "settings_id = ?", new String[]{String.valueOf(id)});

            db.delete(TABLE_NAME, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(NOTIFICATION_TABLE_NAME, null, null);
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues values(Settings settings) {
        ContentValues values = new ContentValues();
        values.put("username", settings.getUsername());
        values.put("password", settings.getPassword());
        values.put("email", settings.getEmail());
        values.put("phone", settings.getPhone());
        return values;
    }

    private ContentValues values(Settings settings, NotificationSetting notificationSetting) {
                        ContentValues values = new ContentValues();
                        values.put("settings_id", settings.getId());
                        values.put("name", notificationSetting.getName());
                        values.put("label", notificationSetting.getLabel());
                        // isOn goes into ContentValues as a Boolean, which SQLite receives as 1 or
                        // 0 and read turns back by comparing with 1.
                        values.put("val", notificationSetting.isOn());
                        return values;
    }
}
