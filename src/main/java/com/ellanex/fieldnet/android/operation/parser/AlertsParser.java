/*
 * Syncs the local alert table with a JSON array from the server, then broadcasts ALERTS_UPDATE.
 * Each array entry is matched to a stored alert by AlertId and is updated or created from its
 * message, DeviceId and date. A second pass deletes stored alerts whose ids were not in the array,
 * so the table ends up mirroring the payload.
 */
package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.dao.AlertDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.model.Alert;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsParser extends Operation {

    private final JSONArray data;

    public AlertsParser(JSONArray data, Activity context) {
        super(context);
        this.data = data;
    }

    @Override
    public void main() throws OperationException {
        try {
            SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
            AlertDAO dao = DAO.getInstance().getDAO(AlertDAO.class);
            // Ids seen in this payload; the second pass deletes any stored alert whose id is not
            // in this list.
            List<Long> foundIds = new LinkedList<Long>();
            try {
                // All creates, updates and deletes share one transaction. An early return on
                // cancel, or a JSONException, skips setTransactionSuccessful, so endTransaction
                // rolls back every change made so far.
                db.beginTransaction();
                for (int i = 0; i < data.length(); i++) {
                    if (isCancelled()){
                        return;
                    }
                    
                    JSONObject alertData = data.getJSONObject(i);
                    long id = alertData.getLong("AlertId");
                    foundIds.add(id);
                    // An existing row is updated in place; otherwise a new Alert carrying the
                    // server id is created.
                    Alert alert = dao.read(id, db);
                    boolean create = false;
                    if (alert == null) {
                        alert = new Alert();
                        alert.setId(id);
                        create = true;
                    }
                    alert.setMessage(alertData.getString("message"));
                    alert.setEquipmentId(alertData.getLong("DeviceId"));
                    alert.setDate(Utils.parseDate(alertData.getString("date")));

                    if (create) {
                        dao.create(alert, db);
                    } else {
                        dao.update(alert, db);
                    }
                    yield();
                }

                // Example: with stored alerts 1, 2 and 3 and a payload of 2 and 4, alert 2 is
                // updated, 4 is created, then 1 and 3 are deleted.
                for (Alert alert : dao.read(db)) {
                    if (isCancelled()){
                        return;
                    }
                    
                    if (!foundIds.contains(alert.getId())) {
                        dao.delete(alert.getId(), db);
                    }
                    yield();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Reached only after a committed transaction, because a cancel returns first and a
            // parse error throws first.
            getContext().sendBroadcast(new Intent("ALERTS_UPDATE"));
        } catch (JSONException e) {
            throw new OperationException(e);
        }
    }

}
