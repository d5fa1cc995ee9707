/*
 * Persists alert rows in the "alerts" SQLite table and rebuilds Alert objects from them, with
 * every method working on the database the caller passes in. Rows are keyed by the alert's own
 * identifier, which the caller supplies on create. Dates are stored as epoch milliseconds, and the
 * viewed flag is read back as true only when the column holds 1. The private values helper builds
 * the column set that create and update share, and each read method closes its cursor in a finally
 * block.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.Alert;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AlertDAO {

	public static final String TABLE_NAME = "alerts";

	/**
	 * The identifier is added here and not in values, so update never rewrites the key column.
	 */
	public void create(Alert alert, SQLiteDatabase db) {
		ContentValues values = values(alert);
		values.put("identifier", alert.getId());
		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Counts unviewed alerts whose equipment_id matches a row in the equipment table, so alerts
	 * for equipment that is not stored locally are left out. Returns 0 when the cursor has no row.
	 */
	public int readUnreadCount(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME, new String[] { "count(*)" },
				"viewed = 0 and equipment_id in (select identifier from equipment)",
				null, null, null, null, "1");
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null when no row has this identifier. The id argument is set on the result directly
	 * instead of being read back from the row.
	 */
	public Alert read(long id, SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME, new String[] { "equipment_id",
					"message", "date", "viewed" }, "identifier = ?",
				new String[] { String.valueOf(id) }, null, null, null, "1");
			if (!cursor.moveToFirst()) {
				return null;
			}

			Alert alert = new Alert();
			alert.setId(id);
			alert.setEquipmentId(cursor.getLong(0));
			alert.setMessage(cursor.getString(1));
			alert.setDate(new Date(cursor.getLong(2)));
			alert.setViewed(cursor.getInt(3) == 1);

			return alert;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

    /**
     * Returns only this equipment's unviewed alerts, newest date first, in a new list that is
     * empty when none match.
     */
    public List<Alert> readUnreadByEquipment(long equipmentId, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{"identifier", "equipment_id", "message", "date",
                            "viewed" }, "equipment_id = ? and viewed = 0",
                    new String[]{String.valueOf(equipmentId)}, null, null, "date DESC, viewed DESC");
            List<Alert> list = new LinkedList<Alert>();
            while (cursor.moveToNext()) {
                Alert alert = new Alert();
                alert.setId(cursor.getLong(0));
                alert.setEquipmentId(cursor.getLong(1));
                alert.setMessage(cursor.getString(2));
                alert.setDate(new Date(cursor.getLong(3)));
                alert.setViewed(cursor.getInt(4) == 1);

                list.add(alert);
            }

            return list;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

	/**
	 * Loads every alert regardless of equipment or viewed state, newest date first.
	 */
	public List<Alert> read(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME, new String[] { "identifier",
					"equipment_id", "message", "date", "viewed" }, null, null,
				null, null, "date DESC, viewed DESC");
			List<Alert> list = new LinkedList<Alert>();
			while (cursor.moveToNext()) {
				Alert alert = new Alert();
				alert.setId(cursor.getLong(0));
				alert.setEquipmentId(cursor.getLong(1));
				alert.setMessage(cursor.getString(2));
				alert.setDate(new Date(cursor.getLong(3)));
				alert.setViewed(cursor.getInt(4) == 1);

				list.add(alert);
			}

			return list;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Rewrites equipment, message, date and viewed on the row matching the alert's identifier; no
	 * row changes if none matches.
	 */
	public void update(Alert alert, SQLiteDatabase db) {
		db.update(TABLE_NAME, values(alert), "identifier = ?",
			new String[] { String.valueOf(alert.getId()) });
	}

	public void delete(long id, SQLiteDatabase db) {
		db.delete(TABLE_NAME, "identifier = ?",
			new String[] { String.valueOf(id) });
	}

	public void delete(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * The alert's date must be set, since its time in milliseconds is read with no null check.
	 */
	private ContentValues values(Alert alert) {
		ContentValues values = new ContentValues();
		values.put("equipment_id", alert.getEquipmentId());
		values.put("message", alert.getMessage());
		values.put("date", alert.getDate().getTime());
		values.put("viewed", alert.isViewed());
		return values;
	}
}
