/*
 * Persists one drip plan row per equipment id in a local SQLite table, keyed by the equipment_id
 * column. Create and update both build their column map through values(), so they store the same
 * nine plan columns. Each write runs in its own transaction, which rolls back if an exception
 * escapes before setTransactionSuccessful.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.DripPlan;

public class DripPlanDAO {

	private static final String TABLE_NAME = "equipment_drip_plan";

	/**
	 * Inserts a new row and adds equipment_id, which values() leaves out; nothing here checks for
	 * an existing row for the same equipment.
	 */
	public void create(long equipmentId, DripPlan driplplan, SQLiteDatabase db) {
		try {
			db.beginTransaction();
			ContentValues values = values(driplplan);
			values.put("equipment_id", equipmentId);
			db.insert(DripPlanDAO.TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void update(long equipmentId, DripPlan driplplan, SQLiteDatabase db) {
		try {
			db.beginTransaction();
			ContentValues values = values(driplplan);
			// The column map carries no equipment_id, so the key column keeps its value and every
			// row for this equipment is overwritten; if none exists, nothing is written.
			db.update(DripPlanDAO.TABLE_NAME, values, "equipment_id = ?", new String[] {String.valueOf(equipmentId)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	public DripPlan read(long equipmentId, SQLiteDatabase db) {
		Cursor cursor = null;
		DripPlan dripplan = null;

		try {
			cursor = db.query(DripPlanDAO.TABLE_NAME, new String[] {"_id", "plan_id", "plan_name", "planStep_id", 
					"plan_step", "plan_start", "plan_started", "plan_state", "percent_complete",
					"remaining_time" }, "equipment_id = ?", new String[] {String.valueOf(equipmentId)}, null, null, null);

			// If several rows share the equipment id, each one overwrites dripplan and the last
			// row read is returned; with no rows the result stays null.
			while (cursor.moveToNext()) {
				dripplan = new DripPlan();
				dripplan.setPlanId(cursor.getLong(1));
				dripplan.setPlanName(cursor.getString(2));
				dripplan.setPlanStepId(cursor.getLong(3));
				dripplan.setPlanStep(cursor.getString(4));
				dripplan.setPlanStart(cursor.getString(5));
				// The started flag is stored as an integer, so any positive value maps to true and
				// zero or negative to false.
				dripplan.setPlanStarted(cursor.getInt(6) > 0 ? true : false);
				dripplan.setPlanState(cursor.getString(7));
				dripplan.setPercentComplete(cursor.getString(8));
				dripplan.setRemainingTime(cursor.getString(9));
			}

		} catch(Exception e) {
			e.printStackTrace();
			// A query or read failure is printed and returned as null, the same result as a
			// missing plan.
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

		}
		return dripplan;
	}

	private ContentValues values(DripPlan driplplan) {
		ContentValues values = new ContentValues();
		values.put("plan_id", driplplan.getPlanId());
		values.put("plan_name", driplplan.getPlanName());
		values.put("planStep_id", driplplan.getPlanStepId());
		values.put("plan_step", driplplan.getPlanStep());
		values.put("plan_start", driplplan.getPlanStart());
		values.put("plan_started", driplplan.getPlanStarted());
		values.put("plan_state", driplplan.getPlanState());
		values.put("percent_complete", driplplan.getPercentComplete());
		values.put("remaining_time", driplplan.getRemainingTime());

		return values;
	}

	public void delete(long equipmentId, SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.delete(DripPlanDAO.TABLE_NAME, "equipment_id = ?", new String[] {String.valueOf(equipmentId)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clears the table for every equipment id, not just one.
	 */
	public void delete(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.delete(DripPlanDAO.TABLE_NAME, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
