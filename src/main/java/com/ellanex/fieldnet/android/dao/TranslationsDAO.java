/*
 * Looks up translated texts in the translations table by language and name, singly or as a batch
 * returned as a map. Names are compared case-insensitively through upper. Unlike the other writes
 * in this package, create, update and delete here run without their own transaction.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ellanex.fieldnet.android.model.Translation;

import java.util.HashMap;
import java.util.Map;

public class TranslationsDAO {
    private static final String TABLE_NAME="translations";

    public void create(Translation translation, SQLiteDatabase db) {
        // The rowid from insert becomes the translation's id, which update later uses to find the
        // row.
        long id = db.insert(TABLE_NAME, null, values(translation));
        translation.setId(id);
    }

    public Translation read(String language, String name, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // The limit of 1 keeps one row when several names differ only in case; null is
            // returned when none match.
            cursor = db.query(TABLE_NAME, new String[]{BaseColumns._ID, "lang", "name", "text"}, "lang = ? and upper(name) = upper(?)", new String[]{language, name}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                Translation translation = new Translation(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                return translation;
            } else {
                return null;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public Map<String, String> read(String lang, String[] keys, SQLiteDatabase db){
        // Slot 0 holds the language and the following slots the keys, in the same order as the
        // placeholders built below.
        String[] cParams=new String[keys.length+1];
        cParams[0]=lang;

        StringBuilder cNames=new StringBuilder();
        cNames.append("lang = ? and upper(name)  in (");

        for (int i=0; i<keys.length; i++){
            cNames.append("upper(?),");
            cParams[i+1]=keys[i];
        }

        // Drops the trailing comma; for keys a and b the clause ends in (upper(?),upper(?)) with
        // params lang, a, b.
        if (keys.length>0) { cNames.deleteCharAt(cNames.length()-1); }
        cNames.append(")");

        Cursor cursor=null;
        try{
            Map<String, String> result;
            cursor = db.query(TABLE_NAME, new String[]{"name", "text"}, cNames.toString(), cParams, null, null, null, null);
            result=new HashMap<String, String>(keys.length);
            while (cursor.moveToNext()){
                // Map keys are the names as stored, which may differ in case from the requested
                // keys; keys with no row are absent, and a later row with the same name replaces
                // an earlier one.
                result.put(cursor.getString(0), cursor.getString(1));
            }
            return result;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public void update(Translation translation, SQLiteDatabase db) {
        db.update(TABLE_NAME, values(translation), BaseColumns._ID + " = ?", new String[]{String.valueOf(translation.getId())});
    }

    public void delete(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

    private ContentValues values(Translation translation) {
        ContentValues values = new ContentValues();
        values.put("lang", translation.getLanguage());
        values.put("name", translation.getKey());
        values.put("text", translation.getValue());
        return values;
    }

}
