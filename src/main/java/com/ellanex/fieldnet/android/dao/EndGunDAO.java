/*
 * Stores end guns per equipment id in two tables: one row per gun in endgun, and one row per table
 * area in endgun_tables, tagged with the equipment id, gun number and table number. Tables have no
 * rows of their own. Reads rebuild them by grouping area rows on tableNumber and then fetching
 * each group's areas through readTable. Each write runs in its own transaction, so a gun and all
 * its area rows are inserted together or, if an exception escapes, not at all.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.EndGun;
import com.ellanex.fieldnet.android.model.EndGunTable;
import com.ellanex.fieldnet.android.model.EndGunTableArea;

import java.util.ArrayList;
import java.util.List;

// stores end guns and their tables
public class EndGunDAO {

	private final String End_GUN_TABLE_NAME = "endgun";
	private final String End_GUNTable_TABLE_NAME = "endgun_tables";

	/**
	 * The gun row and all its area rows share one transaction, so an exception part way through
	 * leaves none of them behind.
	 */
	public void create(long equipmentId, EndGun endGun, SQLiteDatabase db) {
		try {
			ContentValues values;
			db.beginTransaction();
			values = values(endGun);
			values.put("equipment_id", equipmentId);
			db.insert(End_GUN_TABLE_NAME, null, values);
			values = null;
			
			for (EndGunTable table : endGun.getTables()) {
				for (EndGunTableArea tableArea : table.getTableAreas()) {
					values = values(tableArea);
					values.put("equipment_id", equipmentId);
					// Area rows carry no link to the gun row's _id; they are tied back by
					// equipment id plus gun number, which is what readTable and deleteTable filter
					// on.
					values.put("endGunNumber", endGun.getNumber());
					values.put("tableNumber", table.getTableNumber());
					db.insert(End_GUNTable_TABLE_NAME, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds area rows for one table of a gun without touching the gun row, so its numberOfTables
	 * and runTable stay as they were.
	 */
	public void createEndGunTable(long equipmentId, int endGunNumber, 
			String tableNumber, List<EndGunTableArea> tableAreas, SQLiteDatabase db) {
		try {
			db.beginTransaction();
			ContentValues values;
			for (EndGunTableArea tableArea : tableAreas) {
				values = values(tableArea);
				values.put("equipment_id", equipmentId);
				values.put("endGunNumber", endGunNumber);
				values.put("tableNumber", tableNumber);
				db.insert(End_GUNTable_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}		
	}

	/**
	 * Only changes the runTable column to tableNumber for the gun matching both equipment id and
	 * number; area rows are untouched.
	 */
	public void update(long equipmentId, int endGunNumber, String tableNumber, SQLiteDatabase db) {
		try {
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("runTable", tableNumber);
			db.update(End_GUN_TABLE_NAME, values, "equipment_id = ? AND number = ?", new String[] {String.valueOf(equipmentId),
						String.valueOf(endGunNumber)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Loads every gun for the equipment with all its tables. Unlike the other reads it has no
	 * catch, so a database error reaches the caller after the finally block closes both cursors.
	 */
	public List<EndGun> getEndGuns(long equipmentId, SQLiteDatabase db) {
		Cursor cursor = null;
		Cursor cursor1 = null;
		List<EndGun> endGuns = new ArrayList<EndGun>();
		
		try {
			cursor = db.query(End_GUN_TABLE_NAME, new String[] {"_id", "number", "name", "runTable", "status", "numberOfTables" }, 
					"equipment_id = ?", new String[] {String.valueOf(equipmentId)}, null, null, null);
			EndGun endGun;
			
			while (cursor.moveToNext()) {
				endGun = new EndGun();
				endGun.setNumber(cursor.getInt(1));
				endGun.setName(cursor.getString(2));
				endGun.setRunTable(cursor.getString(3));
				endGun.setStatus(cursor.getString(4));
				endGun.setNoOfTables(cursor.getInt(5));
				
				List<EndGunTable> tables = new ArrayList<EndGunTable>();
				String[] selectionArgs = {String.valueOf(equipmentId), String.valueOf(endGun.getNumber())};
				// cursor1 is reused for each gun, so the previous gun's cursor is closed before
				// the next query opens.
				if (cursor1 != null && !cursor1.isClosed()) {
					cursor1.close();
				}
				cursor1 = db.query(End_GUNTable_TABLE_NAME, new String[] {"tableNumber"}, 
						"equipment_id = ? AND endGunNumber = ?", selectionArgs, "tableNumber", null, null);
				while (cursor1.moveToNext()) {
					EndGunTable endGunTable = new EndGunTable();
					// The same column is read as an int for the model, while readTable filters on
					// its text form.
					endGunTable.setTableNumber(cursor1.getInt(0));
					endGunTable.setTableAreas(readTable(equipmentId, endGun.getNumber(), cursor1.getString(0), db));
					tables.add(endGunTable);
				}
				
				endGun.setTables(tables);
				endGuns.add(endGun);
				
			}
		} finally {
			if (cursor1 != null && !cursor1.isClosed()) {
				cursor1.close();
				cursor1 = null;
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return endGuns;
	}
	
	
	/**
	 * Builds the gun with a single table holding only the areas of its current runTable. That
	 * table's number is not set, and if no gun matches the result is null.
	 */
	public EndGun readRunTable(long equipmentId, int endGunNumber, SQLiteDatabase db) {
		Cursor cursor = null;
		EndGun endGun = null;
		
		try {
			cursor = db.query(End_GUN_TABLE_NAME, new String[] {"_id", "number", "name", "runTable", "status", "numberOfTables" }, 
					"equipment_id = ? AND number = ?", new String[] {String.valueOf(equipmentId), 
					String.valueOf(endGunNumber)}, null, null, null);
			
			while (cursor.moveToNext()) {
				endGun = new EndGun();
				endGun.setNumber(cursor.getInt(1));
				endGun.setName(cursor.getString(2));
				endGun.setRunTable(cursor.getString(3));
				endGun.setStatus(cursor.getString(4));
				endGun.setNoOfTables(cursor.getInt(5));
				
				List<EndGunTable> tables = new ArrayList<EndGunTable>();
				EndGunTable endGunTable = new EndGunTable();
				// endGunNumber from the argument is used here; it equals the row's number because
				// the query filtered on it.
				endGunTable.setTableAreas(readTable(equipmentId, endGunNumber, endGun.getRunTable(), db));
				tables.add(endGunTable);
				endGun.setTables(tables);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
	
		return endGun;
	}
	
	/**
	 * Same shape as getEndGuns but for one gun, returning null when no gun matches or on any
	 * exception.
	 */
	public EndGun readEndGunTables(long equipmentId, int endGunNumber, SQLiteDatabase db) {
		Cursor cursor = null;
				Cursor cursor1 = null;
				EndGun endGun = null;
				
				try {
					cursor = db.query(End_GUN_TABLE_NAME, new String[] {"_id", "number", "name", "runTable", "status", "numberOfTables" }, 
							"equipment_id = ? AND number = ?", new String[] {String.valueOf(equipmentId), 
							String.valueOf(endGunNumber)}, null, null, null);
					
					while (cursor.moveToNext()) {
						endGun = new EndGun();
						endGun.setNumber(cursor.getInt(1));
						endGun.setName(cursor.getString(2));
						endGun.setRunTable(cursor.getString(3));
						endGun.setStatus(cursor.getString(4));
						endGun.setNoOfTables(cursor.getInt(5));
						
						List<EndGunTable> tables = new ArrayList<EndGunTable>();
						String[] selectionArgs = {String.valueOf(equipmentId), String.valueOf(endGun.getNumber())};
						cursor1 = db.query(End_GUNTable_TABLE_NAME, new String[] {"tableNumber"}, 
								"equipment_id = ? AND endGunNumber = ?", selectionArgs, "tableNumber", null, null);
						while (cursor1.moveToNext()) {
							EndGunTable endGunTable = new EndGunTable();
							endGunTable.setTableNumber(cursor1.getInt(0));
							endGunTable.setTableAreas(readTable(equipmentId, endGun.getNumber(), cursor1.getString(0), db));
							tables.add(endGunTable);
						}
						
						endGun.setTables(tables);


					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					if (cursor1 != null && !cursor1.isClosed()) {
						cursor1.close();
						cursor1 = null;
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
						cursor = null;
					}
				}
			
				return endGun;
	}

	/**
	 * Returns the areas of one table: an empty list when none match and null if the query fails,
	 * so callers must handle both.
	 */
	public List<EndGunTableArea> readTable(long equipmentId, int endGunNumber, String tableNumber, SQLiteDatabase db) {
		Cursor cursor = null;
		List<EndGunTableArea> tableAreas = null;
		
		try {
			tableAreas = new ArrayList<EndGunTableArea>();
			cursor = db.query(End_GUNTable_TABLE_NAME, new String[] {"areaNumber", "startPosition", "stopPosition" }, 
					"equipment_id = ? AND endGunNumber = ? AND tableNumber = ?", new String[] {String.valueOf(equipmentId),
					String.valueOf(endGunNumber), String.valueOf(tableNumber)}, null, null, null);
			
			while (cursor.moveToNext()) {
				EndGunTableArea  tablearea = new EndGunTableArea (); 
				tablearea.setAreaNumber(cursor.getInt(0));
				tablearea.setStartPosition(cursor.getString(1));
				tablearea.setStopPosition(cursor.getString(2));
				tableAreas.add(tablearea);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
	
		return tableAreas;
	}
	
    /**
     * Removes the equipment's guns and their area rows in one transaction, so no area rows remain
     * for that id.
     */
    public void delete(long equipmentId, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(End_GUN_TABLE_NAME, "equipment_id = ?", new String[] {String.valueOf(equipmentId)});
            db.delete(End_GUNTable_TABLE_NAME, "equipment_id = ?", new String[] {String.valueOf(equipmentId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Deletes only the area rows of one table; the gun's runTable and numberOfTables still refer
     * to it afterwards.
     */
    public void deleteTable(long equipmentId, int endGunNumber, String tableNumber, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(End_GUNTable_TABLE_NAME, "equipment_id = ? AND endGunNumber = ? AND tableNumber = ?", new String[] {String.valueOf(equipmentId),
            		String.valueOf(endGunNumber), tableNumber});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Empties both tables for every equipment id.
     */
    public void delete(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(End_GUN_TABLE_NAME, null, null);
            db.delete(End_GUNTable_TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * equipment_id is not part of this map; create adds it, so any other caller must add it too.
	 */
	private ContentValues values(EndGun endGun) {
		ContentValues values = new ContentValues();
		values.put("number", endGun.getNumber());
		values.put("name", endGun.getName());
		values.put("runTable", endGun.getRunTable());
		values.put("numberOfTables", endGun.getNoOfTables());
		values.put("status", endGun.getStatus());
		return values;
	}
	
	private ContentValues values(EndGunTableArea tableArea) {
		ContentValues values = new ContentValues();
		values.put("areaNumber", tableArea.getAreaNumber());
		values.put("startPosition", tableArea.getStartPosition());
		values.put("stopPosition", tableArea.getStopPosition());
		return values;
	}
}
