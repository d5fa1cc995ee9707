/*
 * Stores drip plan steps in SQLite, each row tagged with equipment_id and plan_id and found within
 * an equipment by step_id. create adds those two keys to the columns built by values; update and
 * delete find a row by equipment_id together with step_id. read returns every step of an
 * equipment, whatever its plan.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.DripPlanStep;

import java.util.LinkedList;
import java.util.List;

public class PlanStepDAO {

	private static final String TABLE_NAME = "drip_plan_steps";

	public void create(long id, long planId, DripPlanStep step, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			ContentValues values = values(step);
			
			values.put("equipment_id", id);
			values.put("plan_id", planId);
			 
			// step_id holds the step's server id, which the step keeps.
			database.insert(TABLE_NAME, null, values);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void update(long id, DripPlanStep step, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// plan_id and equipment_id are not in values(step), so an update keeps the row's plan,
			// and every row with this equipment and step id gets the new name, depth, duration and
			// wait flag.
			database.update(TABLE_NAME, values(step),
					"equipment_id = ? AND " +
					"step_id = ?",
					new String[] { String.valueOf(id), String.valueOf(step.getId()) });
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	public List<DripPlanStep> read(long id, SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			// The query passes no orderBy, so the steps come back in no set order.
			cursor = database.query(TABLE_NAME, new String[] {
				"_id",
				"step_id",			
				"name",
				"depth",
				"duration",
				"isWait"
				
			}, 
			"equipment_id = ?",
			new String[] { String.valueOf(id) }, null, null, null);
			
			List<DripPlanStep> result = new LinkedList<DripPlanStep>();
			
			while (cursor.moveToNext()) {
				
				DripPlanStep step = new DripPlanStep();
				step.setId(cursor.getLong(1));
				step.setName(cursor.getString(2));
				step.setDepth(cursor.getString(3));
				step.setDuration(cursor.getString(4));
				// isWait is written from a boolean as 1 or 0, so any positive value reads back as
				// true.
				step.setWait(cursor.getInt(5) > 0);
				
				result.add(step);
			}
			
			return result;
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private ContentValues values(DripPlanStep step) {
		ContentValues values = new ContentValues();
		
		values.put("step_id", step.getId());
		values.put("name",step.getName());
		values.put("depth", step.getDepth());
		values.put("duration", step.getDuration());
		values.put("isWait", step.isWait());		
		
		return values;
	}
	
	/**
	 * Takes the step id directly, where update takes it from a step object.
	 */
	public void delete(long id, long stepId, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			database.delete(TABLE_NAME, "equipment_id = ? AND step_id = ?", 
				new String[] { String.valueOf(id), String.valueOf(stepId) });
			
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
