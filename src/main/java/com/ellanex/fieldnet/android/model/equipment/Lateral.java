/*
 * Holds a lateral machine's drawing geometry, motion and run settings, filled from two JSON
 * messages. parseIconData reads colour, direction, trail, angle, sizes, position, hose-stop
 * positions and service position. parseDetailData reads plan, water, rate, depth conversion,
 * duration, pump type and the named sensor and accessory rows, which it hands to the Equipment
 * base through setDataField and setAccessoryField. getDepth and getRate convert between rate and
 * depth using the same conversion factor, so they give useful numbers only after that factor is
 * set.
 */
package com.ellanex.fieldnet.android.model.equipment;

import android.content.Context;
import android.util.Log;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.EquipmentDirection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lateral extends Equipment {
	public static final String PRESSURE = "Pressure";
	public static final String FLOW = "Flow1";
	public static final String VOLTAGE = "Voltage";
	public static final String TEMPERATURE = "Temperature";
	
	public static final String CHEMIGATION = "Chemigation";
	public static final String ACCESSORY1 = "Accessory 1";
	public static final String ACCESSORY2 = "Accessory 2";
	
	private String directionDescription;
	private double angle;
	private double trailStart;
	private double trailStop;
	private double heightMeters;
	private double widthMeters;
	private double mapHeightMeters;
	private double mapWidthMeters;
	/**
	 * Starts as an empty array rather than null, so it can be iterated before any hsPosition data
	 * arrives.
	 */
	private double[] hoseStopPositions = new double[0];
	/**
	 * Boxed so it can become null when the server sends a position object whose value is null.
	 */
	private Double position;
	private String positionUom;
	private Double servicePosition;
	private String servicePositionUom;
	private Double duration;
	private Double rate;
	
	private Boolean water;
	private double depthConversionFactor;
	private String depthUom;
	private Long planId;
	private String planStepValue;
	private Boolean repeatServiceStop;
	private int pumpType;
	private String directionOption;
	
	public double[] getHoseStopPositions() {
		return hoseStopPositions;
	}
	public void setHoseStopPositions(double[] hoseStopPositions) {
		this.hoseStopPositions = hoseStopPositions;
	}
	public double getHeightMeters() {
		return heightMeters;
	}
	public void setHeightMeters(double heightMeters) {
		this.heightMeters = heightMeters;
	}
	public double getWidthMeters() {
		return widthMeters;
	}
	public void setWidthMeters(double widthMeters) {
		this.widthMeters = widthMeters;
	}
	public double getMapHeightMeters() {
		return mapHeightMeters;
	}
	public void setMapHeightMeters(double mapHeightMeters) {
		this.mapHeightMeters = mapHeightMeters;
	}
	public double getMapWidthMeters() {
		return mapWidthMeters;
	}
	public void setMapWidthMeters(double mapWidthMeters) {
		this.mapWidthMeters = mapWidthMeters;
	}
	public EquipmentDirection getDirection() {
		// Exact, case-sensitive match: only "forward" and "reverse" map to a moving direction, and
		// null or any other text, such as "Forward", gives STOPPED.
		return "forward".equals(directionDescription) ? EquipmentDirection.FORWARD : ("reverse".equals(directionDescription) ? EquipmentDirection.REVERSE : EquipmentDirection.STOPPED);
	}
	public String getDirectionDescription() {
		return directionDescription;
	}
	public double getAngle() {
		return angle;
	}
	public void setAngle(double angle) {
		this.angle = angle;
	}
	public void setDirectionDescription(String directionDescription) {
		this.directionDescription = directionDescription;
	}
	
	public String getDirectionOption() {
		return directionOption;
	}
	public void setDirectionOption(String directionOption) {
		this.directionOption = directionOption;
	}
	/**
	 * Drawn bounds use the map dimensions, not widthMeters and heightMeters, which are stored
	 * separately.
	 */
	@Override
	public double getWidth() {
		return mapWidthMeters;
	}
	@Override
	public double getHeight() {
		return mapHeightMeters;
	}
	public Double getPosition() {
		return position;
	}
	public void setPosition(Double position) {
		this.position = position;
	}
	public String getPositionUom() {
		return positionUom;
	}
	public void setPositionUom(String positionUom) {
		this.positionUom = positionUom;
	}
	public Double getServicePosition() {
		return servicePosition;
	}
	public void setServicePosition(Double servicePosition) {
		this.servicePosition = servicePosition;
	}
	public String getServicePositionUom() {
		return servicePositionUom;
	}
	public void setServicePositionUom(String servicePositionUom) {
		this.servicePositionUom = servicePositionUom;
	}
	public double getTrailStart() {
		return trailStart;
	}
	public void setTrailStart(double trailStart) {
		this.trailStart = trailStart;
	}
	public double getTrailStop() {
		return trailStop;
	}
	public void setTrailStop(double trailStop) {
		this.trailStop = trailStop;
	}
	public Double getDuration() {
		return duration;
	}
	public void setDuration(Double duration) {
		this.duration = duration;
	}
	public Long getPlanId() {
		return planId;
	}
	public void setPlanId(Long planId) {
		this.planId = planId;
	}
	public String getPlanStepValue() {
		return planStepValue;
	}
	public void setPlanStepValue(String planStepValue) {
		this.planStepValue = planStepValue;
	}
	public Double getRate() {
		return rate;
	}
	public void setRate(Double rate) {
		this.rate = rate;
	}
	public double getDepthConversionFactor() {
		return depthConversionFactor;
	}
	public void setDepthConversionFactor(double depthConversionFactor) {
		this.depthConversionFactor = depthConversionFactor;
	}
	public String getDepthUom() {
		return depthUom;
	}
	public void setDepthUom(String depthUom) {
		this.depthUom = depthUom;
	}
	public Boolean isWater() {
		return water;
	}
	public void setWater(Boolean water) {
		this.water = water;
	}
	public Boolean getRepeatServiceStop() {
		return repeatServiceStop;
	}
	public void setRepeatServiceStop(Boolean repeatServiceStop) {
		this.repeatServiceStop = repeatServiceStop;
	}
	public int getPumpType() {
		return pumpType;
	}
	public void setPumpType(int pumpType) {
		this.pumpType = pumpType;
	}
	
	/**
	 * True only for pump type code 1; the 0 that parseDetailData stores for a missing or null
	 * lateralPumpType gives false.
	 */
	public boolean isPumpTypeEngine() {
		return pumpType == 1;
	}
	
	/**
	 * Null when no rate is known, unlike getDepth(Double), which returns 0 for a null rate.
	 */
	public Double getDepth() {
		return rate == null ? null : getDepth(rate);
	}
	
	/**
	 * Depth is the factor times 100 divided by the rate; for example, factor 0.5 and rate 50 give
	 * 1.0. A null, zero or negative rate returns 0 instead of dividing.
	 */
	public Double getDepth(Double rate) {
		return rate != null && rate > 0D ? (depthConversionFactor * 100D) / rate.doubleValue() : 0D;
	}
	
	/**
	 * Inverse of getDepth: the factor divided by depth, times 100, so factor 0.5 and depth 1.0
	 * give 50. A null or non-positive depth gives 0.
	 */
	public Double getRate(Double depth) {
		double result = depth != null && depth > 0D ? (depthConversionFactor / depth.doubleValue()) * 100D : 0D;
		// Positive results are kept between 1 and 100: factor 0.5 and depth 100 give 0.5, raised
		// to 1, and depth 0.2 gives 250, lowered to 100. A result of 0 stays 0.
		result = result > 0 && result < 1 ? 1 : result > 100 ? 100 : result;
		return result;
	}
	
	public DataField getPressure() {
		return getDataField(PRESSURE);
	}
	
	public DataField getFlow() {
		return getDataField(FLOW);
	}
	
	public String getDurationDescription(Context context) {
		String result = "- - -";
		// Null and zero both show the placeholder. Otherwise the value gets one decimal in the
		// default locale, followed by the hrs string; for example, 12.34 shows as "12.3".
		if (duration != null && duration.doubleValue() != 0D) {
			result = new StringBuilder().append(String.format("%.1f", duration.doubleValue())).append(context.getString(R.string.hrs)).toString();
		}
		return result;
	}
	
	@Override
	public void parseIconData(JSONObject iconData) throws JSONException {
		setColor(iconData.getString("color"));
		// Adds a leading hash when it is missing, so "FF8800" becomes "#FF8800"; values that
		// already start with "#" are kept.
		if (getColor() != null && !getColor().startsWith("#")) {
			setColor(String.format("#%s", getColor()));
		}
		this.directionDescription = iconData.getString("direction");
		this.trailStart = JSONUtils.getDouble(iconData, "trailStart");
		this.trailStop = JSONUtils.getDouble(iconData, "trailStop");
		this.angle = JSONUtils.getDouble(iconData, "angle");
		this.heightMeters = JSONUtils.getDouble(iconData, "heightMeters");
		this.widthMeters = JSONUtils.getDouble(iconData, "widthMeters");
		this.mapHeightMeters = JSONUtils.getDouble(iconData, "mapHeightMeters");
		this.mapWidthMeters = JSONUtils.getDouble(iconData, "mapWidthMeters");
		// An absent or null position object leaves the previous position and unit untouched. A
		// present object with a null value clears the position but still reads its uom.
		if (iconData.has("position") && !iconData.isNull("position")) {
			JSONObject position = iconData.getJSONObject("position");
			if (position.has("value") && !position.isNull("value")) {
				this.position = position.getDouble("value");
			} else {
				this.position = null;
			}
			this.positionUom = position.getString("uom");
		}
		if (iconData.has("hsPosition") && !iconData.isNull("hsPosition")) {
			JSONArray tmp = iconData.getJSONArray("hsPosition");
			// A new array with one slot per entry replaces the old one before filling. If an entry
			// fails, the error is logged, earlier entries are kept and the later slots stay 0.0.
			this.hoseStopPositions = new double[tmp.length()];
			try {
				for (int index = 0; index < tmp.length(); index++) {
					this.hoseStopPositions[index] = tmp.getDouble(index);
				}
			} catch (Exception err) {
				Log.e("LateralModel", "Error parsing hose stop positions: " + err.getMessage(), err);
			}
		}
		// Follows the same rules as position: an absent object keeps the old values, and a null
		// value clears servicePosition.
		if (iconData.has("servicePosition") && !iconData.isNull("servicePosition")) {
			JSONObject position = iconData.getJSONObject("servicePosition");
			if (position.has("value") && !position.isNull("value")) {
				this.servicePosition = position.getDouble("value");
			} else {
				this.servicePosition = null;
			}
			this.servicePositionUom = position.getString("uom");
		}
	}

	@Override
	public void parseDetailData(JSONObject message) throws JSONException {
		// isNull is also true for an absent key, so a missing or JSON-null planId becomes null.
		this.planId = message.isNull("planId") ? null : message.getLong("planId");
		this.planStepValue = message.getString("planStep");
		this.water = JSONUtils.getBoolean(message, "water");
		this.rate = JSONUtils.getDouble(message, "rate");
		this.depthConversionFactor = JSONUtils.getDouble(message, "conversion");
		this.depthUom = JSONUtils.getString(message, "depthSymbol");
		this.repeatServiceStop = JSONUtils.getBoolean(message, "serviceStopRepeat");
		this.directionOption = message.isNull("directionOption") ? null : JSONUtils.getString(message, "directionOption");
		
		// duration follows fullCircleTime and is null whenever the helper returns null, which
		// getDurationDescription shows as the placeholder.
		Double fullCircleTime = JSONUtils.getDoubleObject(message, "fullCircleTime");
		if (fullCircleTime == null) {
			duration = null;
		} else {
			duration = Double.valueOf(fullCircleTime);
		}
		
		// Rows are indexed by name, so when two rows share a name the later one wins, and a name
		// with no row passes null to setDataField.
		Map<String, JSONObject> values = new HashMap<String, JSONObject>();
		// getJSONArray throws when "data" is absent, before any sensor field is set.
		JSONArray data = message.getJSONArray("data");
		for (int index = 0; index < data.length(); index++) {
			JSONObject row = data.getJSONObject(index);
			values.put(row.getString("name"), row);
		}
		setDataField(PRESSURE, values.get(PRESSURE));
		setDataField(FLOW, values.get(FLOW));
		setDataField(VOLTAGE, values.get(VOLTAGE));
		setDataField(TEMPERATURE, values.get(TEMPERATURE));
		// The map is emptied and reused so sensor rows cannot be matched as accessories.
		values.clear();
		
		// The accessories array is required as well, and its rows are matched by name in the same
		// way.
		JSONArray accessories = message.getJSONArray("accessories");
		for (int index = 0; index < accessories.length(); index++) {
			JSONObject row = accessories.getJSONObject(index);
			values.put(row.getString("name"), row);
		}
		setAccessoryField(CHEMIGATION, values.get(CHEMIGATION));
		setAccessoryField(ACCESSORY1, values.get(ACCESSORY1));
		setAccessoryField(ACCESSORY2, values.get(ACCESSORY2));
		
		// A missing or JSON-null lateralPumpType resets pumpType to 0.
		pumpType = message.isNull("lateralPumpType") ? 0 : message.getInt("lateralPumpType");
	}
}
