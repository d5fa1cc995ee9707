/*
 * Stores map zones of equipment in the equipment_zones table, with the zone id and coordinates
 * supplied by the Zone itself, and reads rows back through load. Writes run in a transaction ended
 * in a finally block, so a failed statement rolls back.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.Zone;

import java.util.LinkedList;
import java.util.List;

public class ZoneDAO {
    private static final String TABLE_NAME = "equipment_zones";

    public void create(long equipmentId, Zone zone, SQLiteDatabase db) {
        try {
            db.beginTransaction();

            ContentValues values=getContentValues(zone);
            // equipment_id is added only on create; getContentValues leaves it out, so update
            // never moves a zone to other equipment.
            values.put("equipment_id", equipmentId);
            db.insert(TABLE_NAME, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void update(Zone zone, SQLiteDatabase db)   {
        try{
            db.beginTransaction();
            // Matched on zone_id alone, so a zone id shared by rows of several equipment updates
            // them all; zone_id itself is rewritten with the same value.
            db.update(TABLE_NAME, getContentValues(zone), "zone_id = ?", new String[]{String.valueOf(zone.getZoneId())});
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
    }

    public List<Zone> read(long equipmentId, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // The column order here must match the indexes load reads.
            cursor = db.query(TABLE_NAME, new String[]{"zone_id", "name", "color", "latitude", "longitude"}, "equipment_id = ?", new String[]{String.valueOf(equipmentId)}, null, null, null);
            List<Zone> result = new LinkedList<Zone>();
            while (cursor.moveToNext()) {
                Zone dripZone=load(cursor);

                result.add(dripZone);
            }
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a Zone from the cursor's current row by position, expecting zone_id, name, color,
     * latitude, longitude as columns 0 to 4; it does not move or close the cursor.
     */
    public Zone load(Cursor cursor){
        Zone zone = new Zone();
        zone.setZoneId(cursor.getLong(0));
        zone.setName(cursor.getString(1));
        zone.setColor(cursor.getString(2));
        zone.setLatitude(cursor.getDouble(3));
        zone.setLongitude(cursor.getDouble(4));

        return zone;
    }

    private ContentValues getContentValues(Zone zone){
        ContentValues values = new ContentValues();
        values.put("zone_id", zone.getZoneId());
        values.put("name", zone.getName());
        values.put("color", zone.getColor());
        values.put("latitude", zone.getLatitude());
        values.put("longitude", zone.getLongitude());

        return values;
    }

    public void delete(long equipmentId, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // Removes all zones of one equipment; delete(db) without an id clears the whole table.
            db.delete(TABLE_NAME, "equipment_id = ?", new String[]{String.valueOf(equipmentId)});
            db.setTransactionSuccessful();
        } finally{
            db.endTransaction();
        }
    }

    public void delete(SQLiteDatabase db){
        try{
            db.beginTransaction();
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
