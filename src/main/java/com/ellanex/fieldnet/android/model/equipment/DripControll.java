/*
 * Models a drip controller on top of Equipment: parseIconData and parseDetailData read the server
 * JSON into color, state text, zones and named data fields, and the getters turn those fields into
 * display strings. Color drives the icon: parseIconData gives it a leading '#', getDripStatus maps
 * the '#blue', '#red' and '#orange' values to a status, and getDripControll picks the matching
 * drawable. Data fields live in the inherited name-keyed list, so getCurrentDemand and the other
 * field getters return real values only after parseDetailData or parseGauge has stored them.
 * parsePlan builds a DripPlan with its steps and step zones and keeps it for getDripPlan.
 */
package com.ellanex.fieldnet.android.model.equipment;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.DripPlan;
import com.ellanex.fieldnet.android.model.DripPlanStep;
import com.ellanex.fieldnet.android.model.DripPlanStepZone;
import com.ellanex.fieldnet.android.model.DripStatus;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.GaugeColor;
import com.ellanex.fieldnet.android.model.Sensor;
import com.ellanex.fieldnet.android.model.Zone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DripControll extends Equipment {
    String TAG = DripControll.class.getSimpleName();

    /**
     * Keys into the inherited data-field list. CURRENT_DEMAND and CAPACITY_REMAINING are stored by
     * parseDetailData. FLOW and PRESSURE are read back by getSystemFlow and getSystemPressure, and
     * exist only once a field of that name has been stored, for example by parseGauge with that
     * title.
     */
    public final static String CURRENT_DEMAND = "currentDemand";
    public final static String CAPACITY_REMAINING = "remainingCapacity";
    public final static String FLOW = "systemFlow";
    public final static String PRESSURE = "systemPressure";

    private String statusDescription;
    /**
     * Created lazily by addZone, so it stays null until at least one zone has been parsed or
     * setZones is called; an empty zones array leaves it null.
     */
    private List<Zone> zones;
    private String depthUom;
    private boolean  runFilter;
    private boolean runTPP;
    /**
     * Cached drawable, overwritten on each getDripControll call.
     */
    private Drawable icon;
    /**
     * Last plan built by parsePlan; a later payload without a plan does not clear it.
     */
    private DripPlan dripPlan;


    public boolean isRunFilter() {
        return runFilter;
    }

    public void setRunFilter(boolean runFilter) {
        this.runFilter = runFilter;
    }

    public boolean isRunTPP() {
        return runTPP;
    }

    public void setRunTPP(boolean runTPP) {
        this.runTPP = runTPP;
    }

    public String getDepthUom() {
        return depthUom;
    }

    public void setDepthUom(String depthUom) {
        this.depthUom = depthUom;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Appends, so calling parseIconData again adds zones onto the ones already held rather than
     * replacing them.
     */
    private void addZone(Zone zone) {
        if(zones == null){
            zones = new ArrayList<Zone>();
        }
        zones.add(zone);
    }
    public void setZones(List<Zone> zones) {
        this.zones = zones;
    }

    public List<Zone> getZones() {
        return zones;
    }

    /**
     * Separates two empty cases: "" when no currentDemand field has been stored at all, and "- -
     * -" when the field exists but the server sent no value. The three sibling getters below
     * follow the same rule for the unit and the remaining capacity.
     */
    public String getCurrentDemand() {
        DataField field = getDataField(CURRENT_DEMAND);

        if(field == null){
            return "";
        }
        if(field.getValue() == null){
            return "- - -";
        }

        return field.getValue();
    }

    public String getCurrentDemandUOM() {
        DataField field = getDataField(CURRENT_DEMAND);

        if(field == null){
            return "";
        }
        if(field.getUom() == null){
            return "- - -";
        }

        return field.getUom();
    }

    public String getCapacityRemaining() {
        DataField field = getDataField(CAPACITY_REMAINING);

        if(field == null){
            return "";
        }
        if(field.getValue() == null){
            return "- - -";
        }

        return field.getValue();
    }

    public String getCapacityRemainingUOM() {
        DataField field = getDataField(CAPACITY_REMAINING);

        if(field == null){
            return "";
        }
        if(field.getUom() == null){
            return "- - -";
        }

        return field.getUom();
    }

    /**
     * Returns without touching any state when "data" is missing or JSON null, so the previous
     * color, state and zones survive. Once data exists, the color is read without a presence
     * check, and a bare code gets a '#' prefix: "blue" becomes "#blue", which is the form
     * getDripStatus compares against.
     */
    @Override
    public void parseIconData(JSONObject iconData) throws JSONException {
        JSONObject data = null;

        if(iconData.has("data") && !iconData.isNull("data")){
            data =iconData.getJSONObject("data");
        }

        if(data == null){
            return;
        }

        setColor(data.getString("color"));

        if(getColor()!=null && !getColor().startsWith("#")) {
            setColor(String.format("#%s", getColor()));
        }

        // The state text is only replaced when the key is present.
        if(data.has("state")){
            setStatusDescription(data.getString("state"));
        }

        if(data.has("zones") && !data.isNull("zones")){
            JSONArray zones = data.getJSONArray("zones");

            if(zones != null){
                for(int i=0; i<zones.length(); i++){
                    addZone(parseZone(zones.getJSONObject(i)));
                }
            }
        }

    }

    /**
     * getJSONObject and getBoolean throw JSONException when a key is missing, so a partial payload
     * stops the parse after the fields already set. For example, depthUom is stored even if
     * currentDemand is absent.
     */
    @Override
    public void parseDetailData(JSONObject data) throws JSONException {
        setDepthUom(data.getString("depthUom"));
        setDataField(CURRENT_DEMAND, data.getJSONObject("currentDemand"));
        setDataField(CAPACITY_REMAINING, data.getJSONObject("remainingCapacity"));

        setRunFilter(data.getBoolean("canRunFilter"));
        setRunTPP(data.getBoolean("canRunTPP"));
    }

    /**
     * Uses the status of the equipment argument, not of this instance, and stores the chosen
     * drawable in icon before returning it. Any status other than BLUE, ORANGE or RED, including
     * GRAY from a null or unknown color, gets the stopped drawable. The cast throws
     * ClassCastException for equipment that is not a DripControll.
     */
    public Drawable getDripControll(Context context, Equipment equipment) {
        DripControll drip = (DripControll) equipment;

        switch(getDripStatus(drip)){
            case BLUE:
                icon = context.getResources().getDrawable(R.drawable.drip_controller_running);
                break;
            case ORANGE:
                icon = context.getResources().getDrawable(R.drawable.drip_controller_chem);
                break;
            case RED:
                icon = context.getResources().getDrawable(R.drawable.drip_controller_alert);
                break;
            default:
                icon = context.getResources().getDrawable(R.drawable.drip_controller_stopped);
                break;
        }

        return icon;
    }

    /**
     * Matching is exact and case-sensitive on the '#'-prefixed value, so "#Blue" or an unprefixed
     * "blue" falls through to GRAY.
     */
    public DripStatus getDripStatus(DripControll drip){
        if(drip.getColor()==null){
            return  DripStatus.GRAY;
        } else if("#blue".equals(drip.getColor())) {
            return DripStatus.BLUE;
        } else if("#red".equals(drip.getColor())) {
            return DripStatus.RED;
        } else if("#orange".equals(drip.getColor())) {
            return DripStatus.ORANGE;
        }

        return DripStatus.GRAY;
    }

    /**
     * Reads each field through JSONUtils; latitude and longitude come from the nested
     * "geographical" object.
     */
    public Zone parseZone(JSONObject zoneObject) throws JSONException {
        Zone zone = new Zone();

        zone.setZoneId(JSONUtils.getInt(zoneObject, "id"));
        zone.setColor(JSONUtils.getString(zoneObject, "color"));
        zone.setName(JSONUtils.getString(zoneObject, "name"));
        zone.setLatitude(JSONUtils.getDoubleObject(zoneObject, "geographical", "latitude"));
        zone.setLongitude(JSONUtils.getDoubleObject(zoneObject, "geographical", "longitude"));

        return zone;
    }

    /**
     * Besides building the Gauge, records title as a data field from the same object's value and
     * uom, so getDataField(title) works afterwards.
     */
    public Gauge parseGauge(String title, JSONObject fields) throws JSONException {
        Gauge gauge = new Gauge();

        gauge.setTitle(title);
        gauge.setMin(JSONUtils.getDouble(fields, "lowerLimit"));
        gauge.setMax(JSONUtils.getDouble(fields, "upperLimit"));
        gauge.setValue(JSONUtils.getDouble(fields, "value"));

        setDataField(title, fields);

        if(fields.has("colors") && !fields.isNull("colors")){
            JSONArray colors = fields.getJSONArray("colors");

            for(int i=0; i<colors.length(); i++){
                JSONObject attrs = colors.getJSONObject(i);

                String color = JSONUtils.getString(attrs, "code");

                if(color!=null && !color.startsWith("#")) {
                    color = String.format("#%s", color);
                }

                // A band missing a bound stretches to the gauge's own limit. For example, a band
                // with only minValue 60 covers 60 up to the gauge's upperLimit.
                double minColor = attrs.has("minValue") && !attrs.isNull("minValue")
                        ? JSONUtils.getDouble(attrs, "minValue") : gauge.getMin();
                double maxColor = attrs.has("maxValue") && !attrs.isNull("maxValue")
                        ? JSONUtils.getDouble(attrs, "maxValue") : gauge.getMax();

                // Reversed bounds are swapped so each GaugeColor has min <= max: minValue 80 with
                // maxValue 20 yields a band from 20 to 80.
                if(minColor > maxColor){
                    double aux = minColor;
                    minColor = maxColor;
                    maxColor = aux;
                }

                gauge.getColors().add(new GaugeColor(color, minColor, maxColor));
            }
        }

        return gauge;
    }

    /**
     * Copies name, value and uom as strings, with no numeric parsing.
     */
    public Sensor parseSensor(JSONObject zoneObject) throws JSONException {
        Sensor sensor = new Sensor();

        sensor.setName(JSONUtils.getString(zoneObject, "name"));
        sensor.setValue(JSONUtils.getString(zoneObject, "value"));
        sensor.setUom(JSONUtils.getString(zoneObject, "uom"));

        return sensor;
    }

    /**
     * A new DripPlan is built and stored only when a non-null "plan" object exists. Otherwise the
     * method returns whatever plan an earlier call stored, or null if none was. Scalar plan fields
     * are read by key path through JSONUtils, then the steps array is parsed in order, each step
     * carrying its own zones.
     */
    public DripPlan parsePlan(JSONObject zoneObject) throws JSONException {
        if(zoneObject.has("plan") && !zoneObject.isNull("plan")){
            dripPlan = new DripPlan();

            dripPlan.setPlanId(JSONUtils.getLong(zoneObject,"plan", "planId"));
            dripPlan.setPlanName(JSONUtils.getString(zoneObject,"plan", "planName"));
            dripPlan.setPlanStepId(JSONUtils.getLong(zoneObject,"plan", "planStepId"));
            dripPlan.setPlanStep(JSONUtils.getString(zoneObject,"plan", "planStep"));
            dripPlan.setPlanStart(JSONUtils.getString(zoneObject,"plan", "planStart"));
            dripPlan.setPlanStarted(JSONUtils.getBoolean(zoneObject,"plan", "planStarted"));
            dripPlan.setPlanState(JSONUtils.getString(zoneObject,"plan", "planState"));
            dripPlan.setPercentComplete(JSONUtils.getString(zoneObject,"plan", "percentComplete"));
            dripPlan.setRemainingTime(JSONUtils.getString(zoneObject,"plan", "remainingTime"));

            JSONObject plan = JSONUtils.getJSONObject(zoneObject, "plan");

            if(plan.has("steps") && !plan.isNull("steps") ) {
                JSONArray steps = plan.getJSONArray("steps");

                for(int i=0; i<steps.length(); i++){
                    dripPlan.addDripPlanStep(parsePlanStep(steps.getJSONObject(i)));
                }
            }
        }

        return dripPlan;
    }

    /**
     * A step's zones array is optional; when it is absent or null, the step gets no zones.
     */
    private DripPlanStep parsePlanStep(JSONObject stepObject) throws JSONException {
        DripPlanStep planStep = new DripPlanStep();

        planStep.setId(JSONUtils.getLong(stepObject, "id"));
        planStep.setName(JSONUtils.getString(stepObject, "name"));
        planStep.setDepth(JSONUtils.getString(stepObject, "depth"));
        planStep.setDuration(JSONUtils.getString(stepObject, "duration"));
        planStep.setWait(JSONUtils.getBoolean(stepObject, "isWait"));

        if(stepObject.has("zones") && !stepObject.isNull("zones") ) {
            JSONArray zones = stepObject.getJSONArray("zones");

            for(int i=0; i<zones.length(); i++){
                planStep.addPlanStepZone(parPlanStepZone(zones.getJSONObject(i)));
            }
        }

        return planStep;
    }

    private DripPlanStepZone parPlanStepZone(JSONObject zoneObject) throws JSONException {
        DripPlanStepZone planStepZone = new DripPlanStepZone();

        planStepZone.setShortName(JSONUtils.getString(zoneObject, "shortName"));
        planStepZone.setDisabled(JSONUtils.getBoolean(zoneObject, "disabled"));

        return planStepZone;
    }

    /**
     * Returns null until a field named PRESSURE has been stored; the same holds for FLOW below.
     */
    public DataField getSystemPressure() {
        return getDataField(PRESSURE);
    }

    public DataField getSystemFlow() {
        return getDataField(FLOW);
    }

    public DripPlan getDripPlan() {
        return dripPlan;
    }
}
