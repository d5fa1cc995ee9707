/*
 * Stores the zones of drip plan steps in SQLite, each row keyed by equipment_id, plan_id and
 * step_id and holding a short name and a disabled flag. create adds the three keys to the columns
 * built by values, while update and delete find rows by all three keys. The two read overloads
 * filter by equipment alone or by equipment and step, and set planId and planStepId on each result
 * from the stored keys.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.DripPlanStepZone;

import java.util.LinkedList;
import java.util.List;

public class PlanStepZoneDAO {

	private static final String TABLE_NAME = "drip_plan_step_zones";

	public void create(long id, long planId, long stepId, DripPlanStepZone zone, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			ContentValues values = values(zone);
			
			values.put("equipment_id", id);
			values.put("plan_id", planId);
			values.put("step_id", stepId);
			 
			database.insert(TABLE_NAME, null, values);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void update(long id, long planId, long stepId, DripPlanStepZone zone, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// Only shortName and disabled change; if several zones share the same equipment, plan
			// and step, each of them receives these same two values.
			database.update(TABLE_NAME, values(zone),
					"equipment_id = ? AND " +
					"plan_id = ? AND " + 
					"step_id = ?",
					new String[] { String.valueOf(id), String.valueOf(planId), String.valueOf(stepId), });
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	public List<DripPlanStepZone> read(long id, SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			cursor = database.query(TABLE_NAME, new String[] {
				"plan_id",
				"step_id",			
				"shortName",
				"disabled"
				
			}, 
			"equipment_id = ?",
			new String[] { String.valueOf(id) }, null, null, null);
			
			List<DripPlanStepZone> result = new LinkedList<DripPlanStepZone>();
			
			while (cursor.moveToNext()) {
				
				DripPlanStepZone step = new DripPlanStepZone();
				
				step.setPlanId(cursor.getLong(0));
				step.setPlanStepId(cursor.getLong(1));
				step.setShortName(cursor.getString(2));
				// disabled is written from a boolean as 1 or 0, so any positive value reads back
				// as true.
				step.setDisabled(cursor.getInt(3) > 0);
				
				result.add(step);
			}
			
			return result;
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * The filter has no plan_id, so zones with this step_id are returned together from every plan
	 * of the equipment.
	 */
	public List<DripPlanStepZone> read(long id, long stepId, SQLiteDatabase database) {
		Cursor cursor = null;
		
		try {
			cursor = database.query(TABLE_NAME, new String[] {
				"plan_id",
				"step_id",			
				"shortName",
				"disabled"
			}, 
			"equipment_id = ? AND step_id = ?",
			new String[] { String.valueOf(id), String.valueOf(stepId) }, null, null, null);
			
			List<DripPlanStepZone> result = new LinkedList<DripPlanStepZone>();
			
			while (cursor.moveToNext()) {
				
				DripPlanStepZone step = new DripPlanStepZone();
				
				step.setPlanId(cursor.getLong(0));
				step.setPlanStepId(cursor.getLong(1));
				step.setShortName(cursor.getString(2));
				step.setDisabled(cursor.getInt(3) > 0);
				
				result.add(step);
			}
			
			return result;
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * The key columns are left out, so update never moves a zone to another equipment, plan or
	 * step; create adds them itself.
	 */
	private ContentValues values(DripPlanStepZone step) {
		ContentValues values = new ContentValues();
		
		values.put("shortName", step.getShortName());
		values.put("disabled", step.isDisabled());		
		
		return values;
	}
	
	/**
	 * Removes every zone of the given step in the given plan, not a single zone.
	 */
	public void delete(long id, long planId, long stepId, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			database.delete(TABLE_NAME, 
				"equipment_id = ? AND plan_id = ? AND step_id = ?", 
				new String[] { String.valueOf(id), String.valueOf(planId), String.valueOf(stepId) });
			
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
