/*
 * Pump-station equipment model that fills itself from server JSON: parseIconData reads the
 * map-icon color and state text, and parseDetailData turns a named "data" array plus a few
 * top-level keys into data fields and picks which reading the dashboard shows. parsePumps and
 * parseGauge build separate Pump and Gauge objects from JSON and return them without storing them
 * on the station. Every color read here gets a leading "#" when it lacks one, so "00ff00" and
 * "#00ff00" end up the same.
 */
package com.ellanex.fieldnet.android.model.equipment;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.GaugeColor;
import com.ellanex.fieldnet.android.model.GaugeMarker;
import com.ellanex.fieldnet.android.model.PumpState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PumpStation extends Equipment {

    /**
     * The first five names are matched against the "name" entry of each object in the detail
     * "data" array; the last two are top-level keys of the detail object instead.
     */
    public static final String PRESSURE = "System Pressure";
    public static final String FLOW = "System Flow";
    public static final String POWER = "Power";
    public static final String INLET_PRESSURE = "Inlet Pressure";
    public static final String WATER_LEVEL = "Water Level";
    public static final String CURRENT_DEMAND = "currentDemand";
    public static final String REMAINING_CAPACITY = "remainingCapacity";

    private String statusDescription;

    private boolean enabled;

    private String dashboardFieldName;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDashboardFieldName() {
        return dashboardFieldName;
    }

    public void setDashboardFieldName(String dashboardFieldName) {
        this.dashboardFieldName = dashboardFieldName;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * The state is derived on each call from the stored description text, so it follows whatever
     * parseIconData or setStatusDescription last stored.
     */
    public PumpState getState() {
        return PumpState.getStateForDescription(getStatusDescription());
    }

    public DataField getPressure() {
        return getDataField(PRESSURE);
    }

    public DataField getFlow() {
        return getDataField(FLOW);
    }

    public DataField getPower() {
        return getDataField(POWER);
    }

    /**
     * Filled from a top-level key of the detail JSON, not from the data array.
     */
    public DataField getCurrentDemand() {
        return getDataField(CURRENT_DEMAND);
    }

    public DataField getRemainingCapacity() {
        return getDataField(REMAINING_CAPACITY);
    }

    @Override
    public void parseIconData(JSONObject iconData) throws JSONException {
        // org.json getString throws JSONException when "color" or "state" is missing, so both keys
        // are required; a value such as "ff8800" is stored as "#ff8800".
        setColor(iconData.getString("color"));
        if (getColor() != null && !getColor().startsWith("#")) {
            setColor(String.format("#%s", getColor()));
        }

        setStatusDescription(iconData.getString("state"));
    }

    @Override
    public void parseDetailData(JSONObject data) throws JSONException {
        // Index the array by each object's "name"; if two objects share a name, the later one
        // replaces the earlier.
        Map<String, JSONObject> values = new HashMap<String, JSONObject>();
        JSONArray dataFields = data.getJSONArray("data");
        for (int i = 0; i < dataFields.length(); i++) {
            JSONObject o = dataFields.getJSONObject(i);
            values.put(o.getString("name"), o);
        }

        // A name absent from the array yields null from the map, and that null is what is passed
        // to setDataField.
        setDataField(PRESSURE, values.get(PRESSURE));
        setDataField(FLOW, values.get(FLOW));
        setDataField(POWER, values.get(POWER));

        setDataField(INLET_PRESSURE, values.get(INLET_PRESSURE));
        setDataField(WATER_LEVEL, values.get(WATER_LEVEL));

        setDataField(CURRENT_DEMAND, JSONUtils.getJSONObject(data, CURRENT_DEMAND));
        setDataField(REMAINING_CAPACITY, JSONUtils.getJSONObject(data, REMAINING_CAPACITY));

        enabled = JSONUtils.getBoolean(data, "enabled");

        // renderWaterLevel wins when both flags are set; with neither, no dashboard field is
        // chosen.
        if (JSONUtils.getBoolean(data, "renderWaterLevel")) {
            dashboardFieldName = WATER_LEVEL;
        } else if (JSONUtils.getBoolean(data, "renderInletPressure")) {
            dashboardFieldName = INLET_PRESSURE;
        } else {
            dashboardFieldName = null;
        }
    }

    /**
     * Builds one Pump per array element in array order; the list is returned to the caller and not
     * kept on the station.
     */
    public List<Pump> parsePumps(JSONArray attachedPumps) throws JSONException {
        List<Pump> pumps = new ArrayList<Pump>(attachedPumps.length());

        for (int i = 0; i < attachedPumps.length(); i++) {
            JSONObject pumpFields = attachedPumps.getJSONObject(i);

            Pump pump = new Pump();
            pump.setName(JSONUtils.getString(pumpFields, "name"));
            pump.setEnabled(JSONUtils.getBoolean(pumpFields, "enabled"));
            pump.setHoa(JSONUtils.getString(pumpFields, "hoa"));
            pump.setColor(JSONUtils.getString(pumpFields, "color"));
            if (pump.getColor() != null && !pump.getColor().startsWith("#")) {
                pump.setColor(String.format("#%s", pump.getColor()));
            }
            pump.setStatusDescription(JSONUtils.getString(pumpFields, "state"));

            pumps.add(pump);
        }

        return pumps;
    }

    /**
     * Gauge limits and value come from lowerLimit, upperLimit and value; the optional colors and
     * trendPoints arrays are skipped when absent or JSON null.
     */
    public Gauge parseGauge(String title, JSONObject fields) throws JSONException {
        Gauge gauge = new Gauge();
        gauge.setTitle(title);
        gauge.setMin(JSONUtils.getDouble(fields, "lowerLimit"));
        gauge.setMax(JSONUtils.getDouble(fields, "upperLimit"));
        gauge.setValue(JSONUtils.getDouble(fields, "value"));

        if (fields.has("colors") && !fields.isNull("colors")) {
            JSONArray colors = fields.getJSONArray("colors");
            for (int i = 0; i < colors.length(); i++) {
                JSONObject attrs = colors.getJSONObject(i);
                String color = JSONUtils.getString(attrs, "code");
                if (color != null && !color.startsWith("#")) {
                    color = String.format("#%s", color);
                }
                // A band with no minValue or maxValue stretches to the gauge limit on that side,
                // and reversed bounds are swapped, so minValue 80 with no maxValue on a gauge
                // whose upperLimit is 50 becomes the band 50 to 80.
                double min = (attrs.has("minValue") && !attrs.isNull("minValue"))
                        ? JSONUtils.getDouble(attrs, "minValue")
                        : gauge.getMin();
                double max = (attrs.has("maxValue") && !attrs.isNull("maxValue"))
                        ? JSONUtils.getDouble(attrs, "maxValue")
                        : gauge.getMax();
                if (min > max) {
                    double tmp = min;
                    min = max;
                    max = tmp;
                }

                gauge.getColors().add(new GaugeColor(color, min, max));
            }
        }

        if (fields.has("trendPoints") && !fields.isNull("trendPoints")) {
            JSONArray trendPoints = fields.getJSONArray("trendPoints");
            for (int i = 0; i < trendPoints.length(); i++) {
                JSONObject attrs = trendPoints.getJSONObject(i);

                String markerColor = JSONUtils.getString(attrs, "markerColor");
                if (markerColor != null && !markerColor.startsWith("#")) {
                    markerColor = String.format("#%s", markerColor);
                }

                String borderColor = JSONUtils.getString(attrs, "markerBorderColor");
                if (borderColor != null && !borderColor.startsWith("#")) {
                    borderColor = String.format("#%s", borderColor);
                }

                // Each trend point becomes a marker at startValue labeled with displayValue, with
                // both colors given the same "#" prefix treatment.
                GaugeMarker marker = new GaugeMarker(JSONUtils.getDouble(attrs, "startValue"),
                        JSONUtils.getString(attrs, "displayValue"), markerColor, borderColor);
                gauge.getMarkers().add(marker);
            }
        }
        return gauge;
    }

}
