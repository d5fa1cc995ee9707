/*
 * Stores an equipment's pumps in SQLite, one row each, with the pump's position in the order
 * column; read returns the pumps sorted by that position. None of these methods opens a
 * transaction, so grouping several calls into one is left to the caller.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.equipment.Pump;

import java.util.LinkedList;
import java.util.List;

public class PumpDAO {
	
	private static final String TABLE_NAME = "equipment_pumps";

	public void create(long equipmentId, Pump pump, int order, SQLiteDatabase database) {
		ContentValues values = values(pump, order);
		
		values.put("equipment_id", equipmentId);

		// insert returns the new row id, or -1 on failure; it becomes the pump's id, which update
		// later uses to find the row.
		long pumpId = database.insert(TABLE_NAME, null, values);
		
		pump.setId(pumpId);
	}
	
	public List<Pump> read(long equipmentId, SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			cursor = database.query(TABLE_NAME, 
					new String[] {
					"_id",
					"name",
					"color",
					"hoa",
					"enabled",
					"status_description" },
					"equipment_id = ?",
					new String[] { String.valueOf(equipmentId) }, 
					null, null, "\"order\"");
			
			List<Pump> result = new LinkedList<Pump>();
			
			while (cursor.moveToNext()) {
				Pump pump = new Pump();
				
				pump.setId(cursor.getLong(0));
				pump.setName(cursor.getString(1));
				pump.setColor(cursor.getString(2));
				pump.setHoa(cursor.getString(3));
				// Only a stored 1 counts as enabled; values writes the boolean as 1 or 0.
				pump.setEnabled(cursor.getInt(4) == 1);
				pump.setStatusDescription(cursor.getString(5));
				
				result.add(pump);
			}
			
			return result;
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public void update(Pump pump, int order, SQLiteDatabase database) {
		// Matches by _id alone and also rewrites the order column, so callers pass the pump's
		// current position; equipment_id is not in values and keeps its value from create.
		database.update(TABLE_NAME, values(pump, order), "_id = ?",
			new String[] { String.valueOf(pump.getId()) });
	}
		
	public void delete(long equipmentId, SQLiteDatabase database) {
		database.delete(TABLE_NAME, "equipment_id = ?", new String[] { String.valueOf(equipmentId) });
	}
	
	public void delete(long equipmentId, long id, SQLiteDatabase database) {
		database.delete(TABLE_NAME, "equipment_id = ? and _id = ?", new String[] { String.valueOf(equipmentId), String.valueOf(id) });
	}	
	
	public void delete(SQLiteDatabase database) {
		database.delete(TABLE_NAME, null, null);
	}
		
	private ContentValues values(Pump pump, int order) {
		ContentValues values = new ContentValues();
		
		values.put("name", pump.getName());
		values.put("color", pump.getColor());
		values.put("hoa", pump.getHoa());
		values.put("enabled", pump.isEnabled());
		values.put("status_description", pump.getStatusDescription());
		values.put("\"order\"", order);
		
		return values;
	}
}
