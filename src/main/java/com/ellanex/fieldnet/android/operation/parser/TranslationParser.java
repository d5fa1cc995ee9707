package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.TranslationsDAO;
import com.ellanex.fieldnet.android.model.Translation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the translation from an json object and stores the result in the database.
 * 
 */
public class TranslationParser extends Operation {

    private final JSONObject data;

    /**
     * Creates a new translation parser operation.
     * 
     * @param data
     *            The json data to parse.
     */

    public TranslationParser(JSONObject data, Activity context) {
        super(context);
        this.data = data;
    }

    /**
     * Inserts or updates one row per key for the current language. Keys not present in data keep
     * their stored rows. A JSON error rolls back the whole pass and is rethrown as
     * OperationException.
     */
    @Override
    public void main() throws OperationException {
        try {
            // start a transaction
            SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
            TranslationsDAO dao = DAO.getInstance().getDAO(TranslationsDAO.class);
            // Read once, so every row written in this pass shares the same language.
            String language = Utils.getLanguageIdentifier();
            try {
                // start transaction
                db.beginTransaction();
                // get translation keys and add to database
                Iterator<?> iter = data.keys();
                while (iter.hasNext()) {
                    // check for cancelled state
                    if (isCancelled()) {
                        // Returning skips setTransactionSuccessful, so all translations of this
                        // pass roll back and TRANSLATIONS_UPDATE is not sent.
                        return;
                    }

                    // get the key
                    String key = (String)iter.next();
                    // get the value
                    String value = data.getString(key);
                    // read the translation with that key
                    Translation t = dao.read(language, key, db);
                    // check
                    if (t == null) {
                        // save the new translation to the database
                        Translation newTranslation = new Translation(language, key, value);
                        // Rows are keyed by language and key, so a repeated run updates rows and
                        // does not duplicate them.
                        dao.create(newTranslation, db);
                    } else {
                        // update the value
                        t.setValue(value);
                        dao.update(t, db);
                    }
                    // yield
                    yield();
                }
                // set transaction successful
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // notify that translations have changed
            getContext().sendBroadcast(new Intent("TRANSLATIONS_UPDATE"));
        } catch (JSONException e) {
            throw new OperationException(e);
        }
    }
}
