/*
 * Stores image bytes in SQLite keyed by path and returns them by path; delete empties the whole
 * table.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ImageDataDAO {
	
	private final String TABLE_NAME = "image_data";

	public void create(String path, byte[] data, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		
		values.put("path", path);
		values.put("data", data);
		
		database.insert(TABLE_NAME, null, values);
	}
	
	public byte[] read(String path, SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			// The limit of 1 returns only the first match when a path was stored more than once;
			// if nothing matches, read returns null.
			cursor = database.query(TABLE_NAME, new String[] {
					"data"
			}, 
			"path = ?", new String[] { path }, null, null, null, "1");
			
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			return cursor.getBlob(0);
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public void delete(SQLiteDatabase database) {
		database.delete(TABLE_NAME, null, null);
	}
}
