/*
 * Fetches details for one equipment id and then either queues an EquipmentDetailParser or deletes
 * the local record, depending on what the server returns. Both follow-ups run on the parser queue,
 * not in this operation. An authentication error opens the login page, and any other unsuccessful
 * response is ignored.
 */
package com.ellanex.fieldnet.android.operation.net;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.operation.MessagingException;
import com.ellanex.fieldnet.android.operation.Response;
import com.ellanex.fieldnet.android.operation.parser.EquipmentDetailParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Operation used for retrieving details for a specified Equipment.
 * If the Equipment id sent by this Operation is not returned by
 * the server, this Equipment record in the database will be
 * removed.
 */
public class EquipmentOperation extends Operation {

    private final long equipmentId;

    public EquipmentOperation(long equipmentId, Activity context) {
        super(context);

        this.equipmentId = equipmentId;
    }

    @Override
    public void main() throws OperationException {
        try {
            Map<String, Object> parameters = new HashMap<String, Object>();
            // The id is a boxed Long rather than an array, so the request carries a single id.
            parameters.put("id", equipmentId);

            Response equipmentDetailResponse = Connection.get("equipment/get", parameters, getContext());

            // Once cancelled, the operation drops the response, including an authentication error.
            if (!isCancelled() && equipmentDetailResponse != null) {
                if (equipmentDetailResponse.isSuccess()) {

                    JSONArray equipmentArray = (JSONArray) equipmentDetailResponse.getData();

                    // An empty array means the server did not return this id, which is the case
                    // where the record is removed.
                    if (equipmentArray.length() == 0) {

                        // The delete runs on the parser queue like the detail parser. The
                        // EQUIPMENT_DELETE broadcast is sent only after the DAO delete and carries
                        // a one-element long array under "equipment", the same extra key that
                        // EQUIPMENT_DETAIL_UPDATE uses.
                        OperationQueue.getParserQueue().addOperation(
                                new Operation(getContext()) {

                                    @Override
                                    public void main() throws OperationException {
                                        SQLiteDatabase database = DAO.getInstance().getDatabase(getContext());
                                        DAO.getInstance().getDAO(EquipmentDAO.class).delete(equipmentId, database);

                                        Intent intent = new Intent("EQUIPMENT_DELETE");
                                        intent.putExtra("equipment", new long[]{equipmentId});
                                        getContext().sendBroadcast(intent);
                                    }

                                });


                    } else {
                        OperationQueue.getParserQueue().addOperation(
                                new EquipmentDetailParser(equipmentArray, getContext()));
                    }

                } else if (equipmentDetailResponse.isAuthenticationError()) {
                    AndroidUtils.getInstance().showLoginPage(true, getContext());
                }
            }

        } catch (MessagingException e) {
            throw new OperationException(e);
        }


    }

}
