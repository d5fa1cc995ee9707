/*
 * Stores GPIO types in one SQLite table keyed by the type string, each with a description and an
 * icon path. Every write runs in its own transaction, and both public reads go through one private
 * query that sorts by description and builds one object per row.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.GPIOType;

import java.util.LinkedList;
import java.util.List;

public class GPIOTypeDAO {

    public static final String GPIO_TYPES_TABLE_NAME = "gpio_types";

    /**
     * Uses the object's own getType as the key column value.
     */
    public void create(GPIOType gpioType, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues values = values(gpioType);
            values.put("type", gpioType.getType());
            db.insert(GPIO_TYPES_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The type argument becomes the key in place of the object's getType, so a row can be stored
     * under a different key than the object carries.
     */
    public void create(String type,GPIOType gpioType, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues values = values(gpioType);
            values.put("type", type);
            db.insert(GPIO_TYPES_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this type.
     */
    public GPIOType read(String type, SQLiteDatabase db) {
        List<GPIOType> gpioTypes = read(
                "type = ?", new String[] {type}, "1", db);
        return gpioTypes.isEmpty() ? null : gpioTypes.get(0);
    }

    public List<GPIOType> read(SQLiteDatabase db) {
        return read(null, null, null, db);
    }

    /**
     * Column indexes 0, 1 and 2 read below follow this projection order, so the two must change
     * together.
     */
    private List<GPIOType> read(String selection, String[] selectionArgs, String limit, SQLiteDatabase db) {
        Cursor cursor = null;
        List<GPIOType> gpioTypes = new LinkedList<GPIOType>();
        try {
            String[] projection = {"type", "description", "icon_path"};
            cursor = db.query(GPIO_TYPES_TABLE_NAME, projection, selection, selectionArgs,
                    null, null, "description", limit);

            while (cursor.moveToNext()) {
                GPIOType gpioType = null;
                gpioType = new GPIOType();
                gpioType.setType(cursor.getString(0));
                gpioType.setDescription(cursor.getString(1));
                gpioType.setIconPath(cursor.getString(2));
                gpioTypes.add(gpioType);
            }
            // The cursor is closed in the body, so on a normal exit the finally check finds it
            // already closed. That check acts only when the query or loop throws.
            cursor.close();
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return gpioTypes;
    }

    /**
     * values() omits the type, so the key is never changed. A null type becomes the string "null"
     * through String.valueOf and matches only a row stored with that literal type.
     */
    public void update(GPIOType gpioType, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.update(GPIO_TYPES_TABLE_NAME, values(gpioType),
                    "type = ?", new String[] {String.valueOf(gpioType.getType())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the row with this type; an unknown type deletes nothing.
     */
    public void delete(String type, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            String selection = "type = ?";
            String[] selectionArgs = { type};
            db.delete(GPIO_TYPES_TABLE_NAME,selection,selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the whole table in one transaction.
     */
    public void delete(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(GPIO_TYPES_TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues values(GPIOType gpioType) {
        ContentValues values = new ContentValues();
        values.put("description", gpioType.getDescription());
        values.put("icon_path", gpioType.getIconPath());
        return values;
    }
}
