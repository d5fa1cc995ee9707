/*
 * Stores sensor readings per equipment in the equipment_sensors table and maps them back to Sensor
 * objects. A sensor gets the database row id on insert, but update and the single delete find it
 * by equipment id plus name. Writes run inside a transaction ended in a finally block, so a
 * failure before setTransactionSuccessful leaves the table unchanged.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ellanex.fieldnet.android.model.Sensor;

import java.util.LinkedList;
import java.util.List;

public class SensorDAO {

    private static final String TABLE_NAME = "equipment_sensors";


    public void create(long equipmentId, Sensor sensor, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues values = getContentValues(sensor);
            values.put("equipment_id", equipmentId);

            // The sensor takes the rowid returned by insert; SQLiteDatabase.insert returns -1 when
            // the insert fails.
            sensor.setId(db.insert(TABLE_NAME, null, values));

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void update(long equipmentId, Sensor sensor, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // The row is found by the sensor's current name, the same value being written, so
            // renaming a sensor through this call cannot reach its old row.
            db.update(TABLE_NAME, getContentValues(sensor), "equipment_id = ? AND name = ?", new String[]{String.valueOf(equipmentId), sensor.getName()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Printed and rethrown; the transaction is not marked successful, so it rolls back.
            throw e;
        } finally {
            db.endTransaction();
        }
    }


    public List<Sensor> read(long equipmentId, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // _ID is filled by SQLite, as getContentValues never writes it; the column order here
            // sets indexes 0 to 3 below.
            cursor = db.query(TABLE_NAME, new String[]{BaseColumns._ID, "name", "value", "uom"}, "equipment_id = ?", new String[]{String.valueOf(equipmentId)}, null, null, null);
            List<Sensor> result = new LinkedList<Sensor>();
            while (cursor.moveToNext()) {
                Sensor sensor = new Sensor();
                sensor.setId(cursor.getLong(0));
                sensor.setName(cursor.getString(1));
                sensor.setValue(cursor.getString(2));
                sensor.setUom(cursor.getString(3));

                result.add(sensor);
            }
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    private ContentValues getContentValues(Sensor sensor) {
        ContentValues values = new ContentValues();
        values.put("name", sensor.getName());
        values.put("value", sensor.getValue());
        values.put("uom", sensor.getUom());

        return values;
    }

    public void delete(long equipmentId, String name, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // Removes only the sensor with this exact name under the given equipment.
            db.delete(TABLE_NAME, "equipment_id = ? AND name = ?", new String[]{String.valueOf(equipmentId), name});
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
