/*
 * Syncs the locally stored equipment and equipment groups with the JSON arrays given to the
 * constructor. main first runs processEquipmentResponse, which creates, updates or retypes one
 * equipment row per array entry and deletes stored rows absent from the array, all in one
 * transaction. Only then, and only when group data was given, does processGroupResponse rebuild
 * the groups, keeping only member ids that now exist as equipment. Each pass broadcasts its own
 * update intent after its transaction ends, and the icon download is queued last.
 */
package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.EquipmentGroupDAO;
import com.ellanex.fieldnet.android.dao.ZoneDAO;
import com.ellanex.fieldnet.android.model.EquipmentGroup;
import com.ellanex.fieldnet.android.model.Zone;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;
import com.ellanex.fieldnet.android.model.equipment.Lateral;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;
import com.ellanex.fieldnet.android.operation.net.EquipmentIconsOperation;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the equipment from an json array and stores the result in the database.
 * 
 */
public class EquipmentParser extends Operation {

    /**
     * Optional group array; when null, main skips the group pass and does not queue the icon
     * download.
     */
    private final JSONArray groupData;
    /**
     * Equipment array, processed on every run.
     */
    private final JSONArray listData;

    /**
     * Creates a new equipment parser operation.
     * 
     * @param groupData
     *            The json group data to parse, may be null.
     * @param listData
     *            The json equipment data to parse.
     */
    public EquipmentParser(JSONArray groupData, JSONArray listData, Activity context) {
        super(context);
        this.groupData = groupData;
        this.listData = listData;
    }

    @Override
    public void main() throws OperationException {
        // Equipment must be stored first, because the group pass keeps only member ids that
        // equipmentDAO.read can find.
        processEquipmentResponse(getContext());

        if (!isCancelled()) {
            if (groupData != null) {
                processGroupResponse(getContext());
                if (!isCancelled()) {
                    // queue loading of the equipment icons
                    OperationQueue.getNetworkQueue().addOperation(new EquipmentIconsOperation(getContext()));
                }
            }
        }
    }

    /**
     * For each group, it reads or creates the row, sets the new title and replaces its member
     * list, all in one transaction.
     */
    private void processGroupResponse(Context context) {
        // start a transaction
        SQLiteDatabase db = DAO.getInstance().getDatabase(context);
        EquipmentGroupDAO dao = DAO.getInstance().getDAO(EquipmentGroupDAO.class);
        EquipmentDAO equipmentDAO = DAO.getInstance().getDAO(EquipmentDAO.class);
        // Collects every group id seen in the JSON, so that the later loop can delete stored
        // groups the server no longer sends.
        List<Long> foundIds = new LinkedList<Long>();
        try {
            db.beginTransaction();
            // The loop stops early when the operation is cancelled.
            for (int i = 0; i < groupData.length() && !isCancelled(); i++) {
                try {
                    JSONObject o = groupData.getJSONObject(i);
                    long identifier = o.getLong("id");
                    // add to found ids
                    foundIds.add(identifier);
                    // try to read the group
                    EquipmentGroup g = dao.read(identifier, db);
                    // A group created here can still be deleted a few lines on if none of its
                    // equipment ids exist.
                    if (g == null) {
                        // we have a new group
                        g = new EquipmentGroup(identifier, o.getString("title"));
                        dao.create(g, db);
                    } else {
                        // we have to update the group
                        g.setName(o.getString("title"));
                    }

                    // remove equipment ids and setup new ones
                    g.getEquipmentIds().clear();
                    // Example: equipment [5, 9] with only 5 stored keeps [5], while [9] alone
                    // leaves the list empty and deletes the group.
                    JSONArray equipmentIds = o.getJSONArray("equipment");
                    for (int j = 0; j < equipmentIds.length(); j++) {
                        long equipmentId = equipmentIds.getLong(j);
                        // check if we have that equipment
                        if (equipmentDAO.read(equipmentId, db) != null) {
                            // add
                            g.getEquipmentIds().add(equipmentId);
                        }
                        // yield
                        yield();
                    }
                    // check for empty equipment list and delete that group
                    if (g.getEquipmentIds().isEmpty()) {
                        dao.delete(g.getId(), db);
                    } else {
                        // update the group
                        dao.update(g, db);
                    }
                } catch (JSONException e) {
                    // A bad entry is logged and skipped. If it fails after its id was recorded,
                    // for example when "equipment" is missing, the stored group survives the
                    // cleanup unchanged.
                    Log.e(getClass().getName(), e.getMessage(), e);
                }

                // yield
                yield();
            }

            // remove not found entities
            for (EquipmentGroup g : dao.read(db)) {
                // check for cancelled state
                if (isCancelled()) {
                    break;
                }
                // delete
                if (!foundIds.contains(g.getId())) {
                    // foundIds is a linked list, so each contains check scans every id seen in the
                    // JSON.
                    dao.delete(g.getId(), db);
                }
                // yield
                yield();
            }

            // set transaction successful
            db.setTransactionSuccessful();
        } finally {
            // Ends the transaction. The changes are committed only if setTransactionSuccessful ran
            // first.
            db.endTransaction();
        }
        // send update info
        getContext().sendBroadcast(new Intent("GROUP_UPDATE"));
    }

    /**
     * Maps each entry's "type" to a model class, then creates or updates that equipment and its
     * zones. Stored equipment missing from the array is removed, and the result is broadcast.
     */
    private void processEquipmentResponse(Context context) {
        // start a transaction
        SQLiteDatabase db = DAO.getInstance().getDatabase(context);
        EquipmentDAO dao = DAO.getInstance().getDAO(EquipmentDAO.class);
        // Ids are recorded only after "type" and "driver" are read, so an entry missing either
        // field is not recorded and its stored row is deleted by the cleanup.
        List<Long> foundIds = new LinkedList<Long>();
        try {
            db.beginTransaction();
            for (int i = 0; i < listData.length(); i++) {
                if (isCancelled()) {
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back everything written so far and no broadcast is sent.
                    return;
                }
                try {
                    JSONObject o = listData.getJSONObject(i);
                    String type = o.getString("type");
                    // Example: "Pivot" maps to the Pivot class name, while an unrecognised string
                    // such as "Sensor" falls through to GeneralIO.
                    if ("Pivot".equals(type)) {
                        type = Pivot.class.getName();
                    } else if ("Watertronics Pump Station".equals(type)) {
                        type = PumpStation.class.getName();
                    } else if ("lateral".equals(type)) {
                        type = Lateral.class.getName();
                    } else if ("Drip Controller".equals(type)) {
                        type = DripControll.class.getName();
                    } else {
                        type = GeneralIO.class.getName();
                    }
                    // special override
                    if (o.getString("driver").equalsIgnoreCase("35")) {
                        // A driver value of "35", matched ignoring case, forces DripControll
                        // whatever the type string said.
                        type = DripControll.class.getName();
                    }
                    long identifier = o.getLong("id");
                    foundIds.add(identifier);
                    // check for exisiting equipment
                    Equipment e = dao.read(identifier, db);
                    // A stored row whose class no longer matches is deleted, so the entry is
                    // rebuilt below as a new instance of the right class.
                    if (e != null && !e.isOfType(type)) {
                        // remove
                        dao.delete(identifier, db);
                        e = null;
                    }
                    // check
                    boolean create = e == null;
                    if (create) {
                        // get the class
                        e = (Equipment) Class.forName(type).newInstance();
                        // Reflection needs a public no-argument constructor. If it fails, one of
                        // the catches below logs it, but the id is already recorded, so the
                        // cleanup will not delete it.
                        e.setId(identifier);
                    }
                    // Runs for both new and existing equipment, so an update overwrites the stored
                    // general fields.
                    e.parseGeneralData(o);
                    // parse the icon
                    JSONObject icon = null;
                    if (o.has("icon")) {
                        icon = o.getJSONObject("icon");
                    }
                    // Passes null when the entry has no "icon" key.
                    e.parseIconData(icon);
                    // check if we have to create the equipment
                    if (create) {
                        // save the equipment
                        dao.create(e, db);
                        // Zones are written only after the equipment row exists. Existing zones
                        // for the id are cleared first, so repeated syncs do not duplicate them.
                        if (e instanceof DripControll && ((DripControll)e).getZones() != null) {
                            ZoneDAO zonesDao = new ZoneDAO();
                            // delete zones, if they exist
                            zonesDao.delete(e.getId(), db);
                            for (Zone t : ((DripControll)e).getZones()) {
                                zonesDao.create(e.getId(), t, db);
                            }
                        }
                    } else {
                        dao.update(e, db);
                        // Same zone replacement as the create branch. When getZones returns null,
                        // the stored zones are left as they are.
                        if (e instanceof DripControll && ((DripControll)e).getZones() != null) {
                            ZoneDAO zonesDao = new ZoneDAO();
                            // delete zones, if they exist
                            zonesDao.delete(e.getId(), db);
                            for (Zone t : ((DripControll)e).getZones()) {
                                zonesDao.create(e.getId(), t, db);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A failed entry is logged and skipped, and the rest of the array is still
                    // processed in the same transaction.
                    Log.e(getClass().getName(), e.getMessage(), e);
                } catch (InstantiationException e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                } catch (ClassNotFoundException e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }

                // yield
                yield();
            }

            // remove not found entities
            for (Long id : dao.readIds(db)) {
                // check for cancelled state
                if (isCancelled()) {
                    return;
                }
                // delete
                if (!foundIds.contains(id)) {
                    // Deletes equipment whose id appeared in no processed entry, including entries
                    // whose type or driver field failed to read.
                    dao.delete(id, db);
                }
                // yield
                yield();
            }
            // set transaction successful
            db.setTransactionSuccessful();
        } finally {
            // The broadcast below runs only when the method gets this far without returning early.
            db.endTransaction();
        }
        // send update info
        getContext().sendBroadcast(new Intent("EQUIPMENT_UPDATE"));
    }
}
