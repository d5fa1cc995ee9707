/*
 * Stores schedule plans in the schedule_plans table, one row per plan keyed by equipment id and
 * plan id, and maps rows back to SchedulePlan objects. Each write runs its statement in a
 * transaction ended in a finally block, so an exception before setTransactionSuccessful rolls it
 * back. The plan id comes from the SchedulePlan, not from the database, and create and update
 * share the column mapping in values.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.SchedulePlan;

import java.util.LinkedList;
import java.util.List;

public class SchedulePlanDAO {
    private static final String TABLE_NAME = "schedule_plans";

    /**
     * equipment_id is added here because values leaves it out; the new row id is not kept.
     */
    public void create(long equipmentId, SchedulePlan schedule, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues values = values(schedule);
            values.put("equipment_id", equipmentId);
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void update(long equipmentId, SchedulePlan schedule, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // Matches on equipment_id and plan_id together, so a plan with the same id under other
            // equipment stays untouched; no match means no change and no error.
            db.update(TABLE_NAME, values(schedule), "equipment_id = ? AND plan_id = ?", new String[]{String.valueOf(equipmentId), String.valueOf(schedule.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing; setTransactionSuccessful was skipped, so endTransaction
            // rolls the update back.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    public List<SchedulePlan> read(long equipmentId, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Column order here fixes the indexes 0 to 3 read below; equipment with no plans
            // yields an empty list.
            cursor = db.query(TABLE_NAME, new String[]{"plan_id", "name", "adjustMax", "adjustDuration"}, "equipment_id = ?", new String[]{String.valueOf(equipmentId)}, null, null, null);
            List<SchedulePlan> result = new LinkedList<SchedulePlan>();
            while (cursor.moveToNext()) {
                SchedulePlan schedulePlan = new SchedulePlan();
                schedulePlan.setId(cursor.getLong(0));
                schedulePlan.setName(cursor.getString(1));
                schedulePlan.setAdjustMax(cursor.getLong(2));
                schedulePlan.setAdjustDuration(cursor.getInt(3));
                result.add(schedulePlan);
            }
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private ContentValues values(SchedulePlan schedule) {
        ContentValues values = new ContentValues();
        values.put("plan_id", schedule.getId());
        values.put("name", schedule.getName());
        values.put("adjustMax", schedule.getAdjustMax());
        // adjustDuration is an int widened to long for storage; read gets it back with getInt.
        values.put("adjustDuration", (long) schedule.getAdjustDuration());
        return values;
    }

    public void delete(long equipmentId, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME, "equipment_id = ?", new String[]{String.valueOf(equipmentId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
