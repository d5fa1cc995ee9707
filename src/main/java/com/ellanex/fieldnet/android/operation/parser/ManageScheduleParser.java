package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.ManageScheduleDAO;
import com.ellanex.fieldnet.android.dao.SchedulePlanDAO;
import com.ellanex.fieldnet.android.model.Schedule;
import com.ellanex.fieldnet.android.model.SchedulePlan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the stored schedules and plans of one equipment with those in data. No transaction is
 * used, so every delete and create is written on its own.
 */
public class ManageScheduleParser extends Operation {

    private long equipmentId;
    private JSONObject data;
    private Activity activity;

    public ManageScheduleParser(Activity activity, JSONObject data, long equipmentId) {
        super(activity);
        this.data = data;
        this.activity = activity;
        this.equipmentId = equipmentId;
    }

    /**
     * Each section is handled only when its key is present and not JSON null. A missing section
     * leaves its stored rows untouched. A JSON error in the schedules is printed and the plans are
     * still parsed.
     */
    @Override
    public void main() throws OperationException {

        // schedule
        if (this.data.has("schedule") && !this.data.isNull("schedule")) {
            try {
                JSONArray module = this.data.getJSONArray("schedule");
                parseSchedules(module);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // plans
        if (this.data.has("plans") && !this.data.isNull("plans")) {
            try {
                JSONArray module = this.data.getJSONArray("plans");
                parsePlan(module);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Helper function to parse the json schedules and save them to db
     * 
     * @param module
     *            - JSONArray containing the schedules of the json response
     */
    private void parseSchedules(JSONArray module) throws JSONException {

        SQLiteDatabase database = DAO.getInstance().getDatabase(activity);
        ManageScheduleDAO manageScheduledao = new ManageScheduleDAO();
        // delete all old schedules
        manageScheduledao.delete(equipmentId, database);

        for (int i = 0; i < module.length(); i++) {

            Schedule state = getParsedSchedule(module.getJSONObject(i));
            // The day id is the array position, so the order of the array matters: the first entry
            // gets day 0 and the third gets day 2.
            state.setDayId(i);
            manageScheduledao.create(equipmentId, state, database);

        }

    }

    /**
     * Helper function to parse a json object and return Schedule object
     * 
     * @param json
     *            - the json schedule
     * @return Schedule
     */
    private Schedule getParsedSchedule(JSONObject json) throws JSONException {

        Schedule state = new Schedule();
        state.setDisabled(JSONUtils.getBoolean(json, "disabled"));
        state.setPlanId(JSONUtils.getLong(json, "planId"));
        state.setPlanName(JSONUtils.getString(json, "planName"));
        state.setStartTime(JSONUtils.getString(json, "startTime"));
        state.setAdjustment(JSONUtils.getInt(json, "adjustment"));

        return state;

    }

    /**
     * Helper function to parse the json plans and save them to db
     * 
     * @param module
     *            - JSONArray containing the plans of the json response
     */
    private void parsePlan(JSONArray module) throws JSONException {

        SQLiteDatabase database = DAO.getInstance().getDatabase(activity);
        SchedulePlanDAO manageScheduledao = new SchedulePlanDAO();
        // delete all old plans
        manageScheduledao.delete(equipmentId, database);

        for (int i = 0; i < module.length(); i++) {

            SchedulePlan state = getParsedSchedulePlan(module.getJSONObject(i));
            manageScheduledao.create(equipmentId, state, database);

        }

    }

    /**
     * Helper function to parse a json object and return SchedulePlan object
     * 
     * @param json
     *            - the json plan
     * @return SchedulePlan
     */
    private SchedulePlan getParsedSchedulePlan(JSONObject json) throws JSONException {

        SchedulePlan state = new SchedulePlan();
        state.setId(JSONUtils.getLong(json, "id"));
        state.setName(JSONUtils.getString(json, "name"));
        state.setAdjustDuration(JSONUtils.getLong(json, "adjustDuration"));
        state.setAdjustMax(JSONUtils.getLong(json, "adjustMax"));

        return state;

    }
}
