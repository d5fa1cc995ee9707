/*
 * Keeps schedule rows for each equipment in SQLite, one row per day, found by equipment_id and
 * day_id. create inserts a row tagged with the equipment id, update rewrites the row for the
 * schedule's day, and read maps every row of an equipment back into Schedule objects. The private
 * values helper supplies the columns for both writes and leaves equipment_id for create to add.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.Schedule;

import java.util.LinkedList;
import java.util.List;

public class ManageScheduleDAO {

	private static final String TABLE_NAME = "manage_schedules";

	public void create(long id, Schedule schedule, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			ContentValues values = values(schedule);
			values.put("equipment_id", id);
			
			database.insert(TABLE_NAME, null, values);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void update(long id, Schedule schedule, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// If no row matches this equipment and day, nothing is written; update does not insert
			// a missing row.
			database.update(TABLE_NAME, values(schedule),
					"equipment_id = ? AND " +
					"day_id = ?",
					
					new String[] { String.valueOf(id), String.valueOf(schedule.getDayId()) });
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	public List<Schedule> read(long id, SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			cursor = database.query(TABLE_NAME, new String[] {
				"day_id",
				"plan_id",
				"planName",
				"startTime",
				"adjustment",
				"disabled"
				
			}, 
			"equipment_id = ?",
			new String[] { String.valueOf(id) }, null, null, null);
			
			List<Schedule> result = new LinkedList<Schedule>();
			
			while (cursor.moveToNext()) {
				
				Schedule schedule = new Schedule();
				
				schedule.setDayId(cursor.getInt(0));
				schedule.setPlanId(cursor.getLong(1));
				schedule.setPlanName(cursor.getString(2));
				schedule.setStartTime(cursor.getString(3));
				schedule.setAdjustment(cursor.getInt(4));
				// disabled is written from a boolean as 1 or 0, so any positive value reads back
				// as true.
				schedule.setDisabled(cursor.getInt(5) > 0);
				
				result.add(schedule);
			}
			
			return result;
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private ContentValues values(Schedule schedule) {
		ContentValues values = new ContentValues();
		
		values.put("day_id", schedule.getDayId());
		values.put("plan_id", schedule.getPlanId());
		values.put("planName", schedule.getPlanName());
		values.put("startTime", schedule.getStartTime());
		values.put("adjustment", schedule.getAdjustment());
		values.put("disabled", schedule.isDisabled());
		
		return values;
	}
	
	/**
	 * Removes the rows for every day of this equipment.
	 */
	public void delete(long id, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			database.delete(TABLE_NAME, "equipment_id = ?", 
				new String[] { String.valueOf(id) });
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void delete(SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			database.delete(TABLE_NAME, null, null);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
