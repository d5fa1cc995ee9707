/*
 * Keeps equipment history events in one SQLite table keyed by event_id, with one column per
 * EquipmentHistory field. values() turns an object into column values for create, and load() turns
 * the cursor's current row back into an object. The private read(selection, args, limit) runs a
 * date-sorted query over all columns and applies load to each row, while the public reads only
 * supply a filter or none. Dates are stored as epoch milliseconds from Date.getTime, and absent
 * fields as SQL NULL. Each write runs in a transaction the method owns; the database stays owned
 * by the caller.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ellanex.fieldnet.android.model.equipment.EquipmentHistory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EquipmentHistoryDAO {

    public static final String TABLE_NAME = "equipment_history";

    /**
     * Inserts one row whose event_id comes from getId. rowId is -1 when SQLite rejects the row,
     * and that value is only logged. The rethrow compiles without a throws clause because nothing
     * in the try body throws a checked exception. Since the transaction is not marked successful
     * on that path, endTransaction rolls it back.
     */
    public void create(EquipmentHistory equipmentHistory, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues values = values(equipmentHistory);
            values.put("event_id", equipmentHistory.getId());
            long rowId=db.insert(TABLE_NAME, null, values);
            Log.w("Equipment History DAO", "inserted new row with rowid: "+rowId+" and eventId: "+equipmentHistory.getId());
            db.setTransactionSuccessful();
        }catch(Exception error) {
            Log.e("Equipment History DAO", "Exception trying to insert equipment history row: "+error.getMessage());
            throw error;
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this event id. With the limit of "1" and date ordering,
     * duplicate event ids return the earliest-dated row.
     */
    public EquipmentHistory read(long eventId, SQLiteDatabase db) {
        List<EquipmentHistory> events = read(
                "event_id = ?", new String[] {String.valueOf(eventId)}, "1", db);
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Read just the event IDs for all saved equipmentHistory records.
     */
    public List<Long> readIds(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String[] projection = {"event_id"};
            // No order is requested, so ids come back in whatever order SQLite returns the rows.
            cursor = db.query(TABLE_NAME, projection, null, null, null, null,
                    null, null);
            List<Long> ids = new LinkedList<Long>();
            while (cursor.moveToNext()) {
                ids.add(Long.valueOf(cursor.getLong(0)));
            }
            return ids;
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public List<EquipmentHistory> read(SQLiteDatabase db) {
        return read(null, null, null, db);
    }

    /**
     * "order" is quoted because it is an SQL keyword. An aggregate without GROUP BY returns one
     * row even on an empty table, so the getCount check normally passes. The 0 default stays only
     * if no row comes back at all.
     */
    public static final int getMaxOrderValue(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            int maxOrderNumber = 0;
            cursor = db.rawQuery("SELECT MAX(\"order\") AS max_order FROM " + TABLE_NAME, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                maxOrderNumber = cursor.getInt(0);
            }
            return maxOrderNumber;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * Looks columns up by name, so it works with any cursor that contains these columns. Any
     * exception while reading is logged and null is returned instead of a half-filled object.
     */
    public EquipmentHistory load(Cursor cursor) {
        try {
            EquipmentHistory equipmentHistory = new EquipmentHistory();
            equipmentHistory.setId(cursor.getLong(cursor.getColumnIndex("event_id")));
            // A NULL date maps to a null Date. Otherwise the stored milliseconds are wrapped in a
            // new Date.
            if (cursor.isNull(cursor.getColumnIndex("date"))) {
                equipmentHistory.setDate(null);
            }
            else {
                equipmentHistory.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            }
            equipmentHistory.setStatusSummary(cursor.getString(cursor.getColumnIndex("status_summary")));


            // Each nullable column is checked with isNull first, so a missing value stays null
            // instead of whatever getDouble or getString yields for NULL.
            equipmentHistory.setDuration(cursor.isNull(cursor.getColumnIndex("duration_hours")) ? null : Double.valueOf(cursor.getDouble(cursor.getColumnIndex("duration_hours"))));
            equipmentHistory.setRate(cursor.isNull(cursor.getColumnIndex("rate")) ? null : Double.valueOf(cursor.getDouble(cursor.getColumnIndex("rate"))));
            equipmentHistory.setRateUOM(cursor.isNull(cursor.getColumnIndex("rate_uom")) ? null : cursor.getString(cursor.getColumnIndex("rate_uom")));
            equipmentHistory.setRateDepth(cursor.isNull(cursor.getColumnIndex("rate_depth")) ? null : Double.valueOf(cursor.getDouble(cursor.getColumnIndex("rate_depth"))));
            equipmentHistory.setRateDepthUOM(cursor.isNull(cursor.getColumnIndex("rate_depth_uom")) ? null : cursor.getString(cursor.getColumnIndex("rate_depth_uom")));
            equipmentHistory.setPosition(cursor.isNull(cursor.getColumnIndex("position")) ? null : Double.valueOf(cursor.getDouble(cursor.getColumnIndex("position"))));
            equipmentHistory.setPositionUOM(cursor.isNull(cursor.getColumnIndex("position_uom")) ? null : cursor.getString(cursor.getColumnIndex("position_uom")));
            equipmentHistory.setAccessory1(cursor.isNull(cursor.getColumnIndex("accessory1")) ? null : cursor.getString(cursor.getColumnIndex("accessory1")));
            equipmentHistory.setAccessory2(cursor.isNull(cursor.getColumnIndex("accessory2")) ? null : cursor.getString(cursor.getColumnIndex("accessory2")));

            equipmentHistory.setChemigation(cursor.isNull(cursor.getColumnIndex("chemigation")) ? null : cursor.getString(cursor.getColumnIndex("chemigation")));
            equipmentHistory.setPlanDescription(cursor.isNull(cursor.getColumnIndex("plan_description")) ? null : cursor.getString(cursor.getColumnIndex("plan_description")));
            equipmentHistory.setWaterDescription(cursor.isNull(cursor.getColumnIndex("water_description")) ? null : cursor.getString(cursor.getColumnIndex("water_description")));
            equipmentHistory.setPlanStep(cursor.isNull(cursor.getColumnIndex("planStep")) ? null : cursor.getString(cursor.getColumnIndex("planStep")));
            equipmentHistory.setPlanStepDuration(cursor.isNull(cursor.getColumnIndex("planStepDuration")) ? null : cursor.getString(cursor.getColumnIndex("planStepDuration")));
            equipmentHistory.setMode(cursor.isNull(cursor.getColumnIndex("mode")) ? null : cursor.getString(cursor.getColumnIndex("mode")));

            equipmentHistory.setOrder(cursor.isNull(cursor.getColumnIndex("order")) ? null : cursor.getLong(cursor.getColumnIndex("order")));
            return equipmentHistory;
        } catch(Exception exception) {
            Log.e(getClass().getName(), exception.getMessage(), exception);
        }
        return null;


    }


    /**
     * A null projection selects every column, which load needs because it reads columns by name.
     * Rows are sorted by date ascending, which in SQLite puts NULL dates first.
     */
    private List<EquipmentHistory> read(String selection,String[] selectionArgs,String limit, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, selection,selectionArgs,null,null,
                    "date",limit);
            List<EquipmentHistory> equipmentHistories = new LinkedList<EquipmentHistory>();
            while (cursor.moveToNext()) {
                // A null from load is added to the list as-is, so callers can meet null elements.
                EquipmentHistory equipmentHistory = load(cursor);
                equipmentHistories.add(equipmentHistory);
            }
            return equipmentHistories;
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the row with this event id; an unknown id deletes nothing and still commits.
     */
    public void delete(long eventId, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME, "event_id = ?", new String[]{String.valueOf(eventId)});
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
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * event_id is left out, so create has to add it. The map is built field by field, and a null
     * field becomes an explicit NULL column value.
     */
    public ContentValues values(EquipmentHistory equipmentHistory) {
        ContentValues values = new ContentValues();
        values.put("date", equipmentHistory.getDate() == null ? null : equipmentHistory.getDate().getTime());
        values.put("status_summary", equipmentHistory.getStatusSummary() == null ? null : equipmentHistory.getStatusSummary());
        values.put("duration_hours", equipmentHistory.getDuration());
        values.put("rate", equipmentHistory.getRate() == null ? null : equipmentHistory.getRate());
        values.put("rate_uom", equipmentHistory.getRateUOM() == null ? null : equipmentHistory.getRateUOM());
        values.put("rate_depth", equipmentHistory.getRateDepth() == null ? null : equipmentHistory.getRateDepth());
        values.put("rate_depth_uom", equipmentHistory.getRateDepthUOM() == null ? null : equipmentHistory.getRateDepthUOM());
        values.put("position", equipmentHistory.getPosition() == null ? null : equipmentHistory.getPosition());
        values.put("position_uom", equipmentHistory.getPositionUOM() == null ? null : equipmentHistory.getPositionUOM());
        values.put("accessory1", equipmentHistory.getAccessory1() == null ? null : equipmentHistory.getAccessory1());
        values.put("accessory2", equipmentHistory.getAccessory2() == null ? null : equipmentHistory.getAccessory2());
        values.put("chemigation", equipmentHistory.getChemigation() == null ? null : equipmentHistory.getChemigation());
        values.put("plan_description", equipmentHistory.getPlanDescription() == null ? null : equipmentHistory.getPlanDescription());
        values.put("water_description", equipmentHistory.getWaterDescription() == null ? null : equipmentHistory.getWaterDescription());
        // The key carries its own double quotes because order is an SQL keyword and the key is
        // placed into the generated statement as the column name.
        values.put("\"order\"", equipmentHistory.getOrder());
        values.put("planStep", equipmentHistory.getPlanStep() == null ? null : equipmentHistory.getPlanStep());
        values.put("planStepDuration", equipmentHistory.getPlanStepDuration() == null ? null : equipmentHistory.getPlanStepDuration());
        values.put("mode", equipmentHistory.getMode() == null ? null : equipmentHistory.getMode());
        return values;
    }

}
