/*
 * Stores equipment groups in SQLite across two tables: one row per group holding its name under
 * the key "identifier", and a link table with one row per (group, equipment id) pair. Each write
 * method begins and ends its own transaction, so a group row and its link rows commit together, or
 * roll back together when an exception escapes. Reads build a group from its name row and then
 * fill its equipment id list with a second query on the link table. Every method takes the open
 * database from the caller and leaves it open.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.EquipmentGroup;

import java.util.LinkedList;
import java.util.List;

public class EquipmentGroupDAO {

    public static final String TABLE_NAME = "equipment_groups";

    public static final String RELATIONSHIP_TABLE = "equipment_equipment_groups";

    /**
     * Inserts the group row with the caller-supplied id as its identifier, then one link row per
     * equipment id. An exception before setTransactionSuccessful makes endTransaction roll back
     * every insert made here.
     */
    public void create(EquipmentGroup equipmentGroup, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues values = values(equipmentGroup);
            values.put("identifier", equipmentGroup.getId());
            db.insert(EquipmentGroupDAO.TABLE_NAME, null, values);

            // One ContentValues is reused for all link rows. Each put on "equipment_id" replaces
            // the previous value, so ids [4, 9] yield rows (group, 4) and (group, 9). The loop
            // does not remove duplicate ids.
            ContentValues r_values = new ContentValues();
            r_values.put("equipment_group_id", equipmentGroup.getId());
            for (Long eid : equipmentGroup.getEquipmentIds()) {
                r_values.put("equipment_id", eid);
                db.insert(RELATIONSHIP_TABLE, null, r_values);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no group row has this id. Otherwise the group's equipment ids come back in
     * whatever order the unsorted link query returns them.
     */
    public EquipmentGroup read(long id, SQLiteDatabase db) {
        EquipmentGroup equipmentGroup = null;
        Cursor cursor = null;
        try {
            String[] projection = {"name"};
            cursor = db.query(EquipmentGroupDAO.TABLE_NAME, projection,
                    "identifier = ?", new String[]{String.valueOf(id)}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                equipmentGroup = new EquipmentGroup(id, cursor.getString(0));
                // The first cursor is closed here because the variable is then reused for the link
                // query, and the finally block only sees the last cursor assigned.
                cursor.close();

                projection = new String[]{"equipment_id"};
                cursor = db.query(RELATIONSHIP_TABLE, projection,
                        "equipment_group_id = ?", new String[]{String.valueOf(id)}, null, null, null);

                while (cursor.moveToNext()) {
                    equipmentGroup.getEquipmentIds().add(Long.valueOf(cursor.getLong(0)));
                }
            }
        }
        finally {
            // Closes the cursor when the method leaves early, as when no group row is found or a
            // query throws.
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return equipmentGroup;
    }

    /**
     * Lists every group sorted by name and runs one link-table query per group. An empty table
     * gives an empty list.
     */
    public List<EquipmentGroup> read(SQLiteDatabase db) {
        Cursor cursor = null;
        Cursor rCursor = null;
        EquipmentGroup equipmentGroup;
        try {
            String[] projection = {"identifier", "name"};
            cursor = db.query(EquipmentGroupDAO.TABLE_NAME, projection, null, null, null, null, "name", null);
            List<EquipmentGroup> equipmentGroups = new LinkedList<EquipmentGroup>();
            while (cursor.moveToNext()) {
                equipmentGroup = new EquipmentGroup(cursor.getLong(0), cursor.getString(1));

                projection = new String[]{"equipment_id"};
                rCursor = db.query(RELATIONSHIP_TABLE, projection,
                        "equipment_group_id = ?", new String[]{String.valueOf(equipmentGroup.getId())}, null, null, null);
                while (rCursor.moveToNext()) {
                   equipmentGroup.getEquipmentIds().add(Long.valueOf(rCursor.getLong(0)));
                }
                // rCursor is reassigned on the next pass, so it is closed here. The finally block
                // closes only the one still open if an exception cuts a pass short.
                rCursor.close();
                equipmentGroups.add(equipmentGroup);
                }

            return equipmentGroups;

        } finally {
            if (rCursor != null && ! rCursor.isClosed()) {
                rCursor.close();
            }

            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces the name and rewrites the group's whole link set: all of its link rows are deleted,
     * then the current list is inserted. Ids dropped from the list therefore vanish from the
     * table. Zero matching group rows does not stop the link rewrite.
     */
    public void update(EquipmentGroup equipmentGroup, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            // values() holds only the name, so the identifier column is never changed by an
            // update.
            ContentValues values = values(equipmentGroup);
            db.update(EquipmentGroupDAO.TABLE_NAME, values,
                    "identifier = ?", new String[]{String.valueOf(equipmentGroup.getId())});

            db.delete(RELATIONSHIP_TABLE, "equipment_group_id = ?",
                    new String[]{String.valueOf(equipmentGroup.getId())});
            ContentValues r_values = new ContentValues();
            r_values.put("equipment_group_id", equipmentGroup.getId());
            for (Long eid : equipmentGroup.getEquipmentIds()) {
                r_values.put("equipment_id", eid);
                db.insert(RELATIONSHIP_TABLE, null, r_values);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears both tables in one transaction, link rows first.
     */
    public void delete(SQLiteDatabase db) {
        try {
        db.beginTransaction();
        db.delete(RELATIONSHIP_TABLE, null, null);
        db.delete(EquipmentGroupDAO.TABLE_NAME, null, null);
        db.setTransactionSuccessful();
        } finally {
         db.endTransaction();
        }
    }

    /**
     * Removes the group's link rows before its own row, both in one transaction.
     */
    public void delete(long id, SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(RELATIONSHIP_TABLE, "equipment_group_id = ?",
                    new String[]{String.valueOf(id)});
            db.delete(EquipmentGroupDAO.TABLE_NAME, "identifier = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Holds only the name; create adds "identifier" itself, and update keys on it in the where
     * clause instead.
     */
    private ContentValues values(EquipmentGroup equipmentGroup) {
        ContentValues values = new ContentValues();
        values.put("name", equipmentGroup.getName());
        return values;
    }
}
