/*
 * Appends a batch of history records from a server JSON object to the local store inside one
 * transaction, giving each an order number after the highest one already stored.
 */
package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentHistoryDAO;
import com.ellanex.fieldnet.android.model.equipment.EquipmentHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentHistoryParser extends Operation {

	private final JSONObject data;
	private int startOrder;

	public EquipmentHistoryParser(JSONObject data, Activity context) {
		super(context);
		this.data = data;
	}

	@Override
	public void main() throws OperationException {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
		EquipmentHistoryDAO ehDAO = DAO.getInstance().getDAO(
				EquipmentHistoryDAO.class);

		try {
			db.beginTransaction();

			// For example, a stored maximum of 40 gives the records orders 41, 42 and 43.
			startOrder = EquipmentHistoryDAO.getMaxOrderValue(db);

			JSONArray records = data.getJSONArray("records");
			for (int i = 0; i < records.length(); i++) {
				// Returning skips setTransactionSuccessful, so records already inserted are rolled
				// back by endTransaction.
				if (isCancelled()) {
					return;
				}
				try {
					JSONObject jEh = records.getJSONObject(i);
					EquipmentHistory eh = new EquipmentHistory();
					eh.setId(jEh.getLong("id"));

					eh.parseData(jEh);
					
					// use i for order.
					eh.setOrder(i + 1 + startOrder);

					// The order comes from the array index, so a record that fails still uses up
					// its number and leaves a gap.
					ehDAO.create(eh, db);
				} catch (JSONException exc) {
					Log
							.e(getClass().getName(),
									"JSON exception processing history record: "
											+ exc.getMessage(), exc);
				} catch (Exception exc) {
					// Any other exception is also logged per record, so one bad record does not
					// stop the batch.
					Log.e(getClass().getName(),
							"Exception processing history record: "
									+ exc.getMessage(), exc);
				}
				yield();
			}
			db.setTransactionSuccessful();
		} catch (JSONException exc) {
			// A missing records array lands here before anything is inserted, and the transaction
			// is never marked successful.
			Log.e(getClass().getName(),
					"JSON exception processing history: " + exc.getMessage(),
					exc);
		} finally {
			db.endTransaction();
		}
	}

}
