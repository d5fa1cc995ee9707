/*
 * Holds a pivot machine's drawing data and run settings, filled by the same two JSON hooks the
 * Equipment base declares. parseIconData reads colour, direction, trail, position, service
 * position, a partial flag with its start and end, and length. parseDetailData reads plan, water,
 * rate, depth conversion, direction options, manual-alignment rules, end gun count, duration and
 * the named sensor and accessory rows handed to the base. The drawn bounds are a square derived
 * from length.
 */
package com.ellanex.fieldnet.android.model.equipment;

import android.content.Context;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.model.EquipmentDirection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pivot extends Equipment {
	public static final String PRESSURE = "Pressure";
	public static final String FLOW = "Flow1";
	public static final String VOLTAGE = "Voltage";
	public static final String TEMPERATURE = "Temperature";
	
	public static final String CHEMIGATION = "Chemigation";
	public static final String ACCESSORY1 = "Accessory 1";
	public static final String ACCESSORY2 = "Accessory 2";
	
	/**
	 * Label and value of the additional direction option from directionOptionRules; a detail
	 * message without one sets both to empty strings.
	 */
	private String maLabel;
	private String maValue;
	/**
	 * Assigned only when directionOptionRules is present, so otherwise it stays null or keeps its
	 * earlier value.
	 */
	private Boolean manualAlignmentDisabled;
	
	private String directionDescription;
	private double trailStart;
	private double trailStop;
	private double length;
	private Double position;
	private String positionUom;
	private Double servicePosition;
	private String servicePositionUom;
	private Double duration;
	private Double rate;
	private boolean partial;
	private double partialStart;
	private double partialEnd;
	
	private Boolean water;
	private double depthConversionFactor;
	private String depthUom;
	private Long planId;
	private String planStepValue;
	private Boolean repeatServiceStop;
	private String directionOption;
	/**
	 * Starts at 0 and keeps its earlier value when a message has no endGunCount or has it as null.
	 */
	private int endGunCount;
	
	public String getMaLabel() {
		return maLabel;
	}
	public void setMaLabel(String maLabel) {
		this.maLabel = maLabel;
	}
	public String getMaValue() {
		return maValue;
	}
	public void setMaValue(String maValue) {
		this.maValue = maValue;
	}
	public Boolean getManualAlignmentDisabled() {
		return manualAlignmentDisabled;
	}
	public void setManualAlignmentDisabled(Boolean manualAlignmentDisabled) {
		this.manualAlignmentDisabled = manualAlignmentDisabled;
	}
	public int getEndGunCount() {
		return endGunCount;
	}
	public void setEndGunCount(int endGunCount) {
		this.endGunCount = endGunCount;
	}
	public boolean isPartial() {
		return partial;
	}
	public void setPartial(boolean partial) {
		this.partial = partial;
	}
	public double getPartialStart() {
		return partialStart;
	}
	public void setPartialStart(double partialStart) {
		this.partialStart = partialStart;
	}
	public double getPartialEnd() {
		return partialEnd;
	}
	public void setPartialEnd(double partialEnd) {
		this.partialEnd = partialEnd;
	}
	public EquipmentDirection getDirection() {
		// Only the exact lowercase strings "forward" and "reverse" count as moving; null and every
		// other text mean STOPPED.
		return "forward".equals(directionDescription) ? EquipmentDirection.FORWARD : ("reverse".equals(directionDescription) ? EquipmentDirection.REVERSE : EquipmentDirection.STOPPED);
	}
	public String getDirectionDescription() {
		return directionDescription;
	}
	public String getDirectionOption() {
		return directionOption;
	}
	public void setDirectionOption(String directionOption) {
		this.directionOption = directionOption;
	}
	public void setDirectionDescription(String directionDescription) {
		this.directionDescription = directionDescription;
	}
	public double getLength() {
		return length;
	}
	public void setLength(double length) {
		this.length = length;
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
	
	public DataField getPressure() {
		return getDataField(PRESSURE);
	}
	
	public DataField getFlow() {
		return getDataField(FLOW);
	}
	
	public String getDurationDescription(Context context) {
		String result = "- - -";
		// A null or zero duration shows the placeholder; otherwise the value is shown with one
		// decimal plus the hrs string.
		if (duration != null && duration.doubleValue() != 0D) {
			result = new StringBuilder().append(String.format("%.1f", duration.doubleValue())).append(context.getString(R.string.hrs)).toString();
		}
		return result;
	}
	
	@Override
	public double getWidth() {
		// Width and height are both twice the length, so a length of 400 gives an 800 by 800
		// bound.
		return length * 2D;
	}
	@Override
	public double getHeight() {
		return length * 2D;
	}
	
	@Override
	public void parseIconData(JSONObject iconData) throws JSONException {
		setColor(iconData.getString("color"));
		if (getColor() != null && !getColor().startsWith("#")) {
			setColor(String.format("#%s", getColor()));
		}
		this.directionDescription = iconData.getString("direction");
		this.trailStart = JSONUtils.getDouble(iconData, "trailStart");
		// trailStop is filled from the "trailAngle" key, not from a "trailStop" key.
		this.trailStop = JSONUtils.getDouble(iconData, "trailAngle");
		// An absent or null position object keeps the old values. A null value inside the object
		// clears the position while its uom is still read.
		if (iconData.has("position") && !iconData.isNull("position")) {
			JSONObject position = iconData.getJSONObject("position");
			if (position.has("value") && !position.isNull("value")) {
				this.position = position.getDouble("value");
			} else {
				this.position = null;
			}
			this.positionUom = position.getString("uom");
		}
		// Service position follows the same keep-or-clear rules as position.
		if (iconData.has("servicePosition") && !iconData.isNull("servicePosition")) {
			JSONObject position = iconData.getJSONObject("servicePosition");
			if (position.has("value") && !position.isNull("value")) {
				this.servicePosition = position.getDouble("value");
			} else {
				this.servicePosition = null;
			}
			this.servicePositionUom = position.getString("uom");
		}
		// These fields are read last, so a JSONException from the position objects above leaves
		// them at their previous values.
		this.partial = JSONUtils.getBoolean(iconData, "partial");
		this.partialStart = JSONUtils.getDouble(iconData, "partialStart");
		this.partialEnd = JSONUtils.getDouble(iconData, "partialEnd");
		this.length = JSONUtils.getDouble(iconData, "length");
	}

	@Override
	public void parseDetailData(JSONObject message) throws JSONException {
		// A missing or JSON-null planId becomes null, because isNull is true for absent keys.
		this.planId = message.isNull("planId") ? null : message.getLong("planId");
		this.planStepValue = message.getString("planStep");
		this.water = JSONUtils.getBoolean(message, "water");
		this.rate = JSONUtils.getDouble(message, "rate");
		this.depthConversionFactor = JSONUtils.getDouble(message, "conversion");
		this.depthUom = JSONUtils.getString(message, "depthSymbol");
		this.repeatServiceStop = JSONUtils.getBoolean(message, "serviceStopRepeat");
		this.directionOption = message.isNull("directionOption") ? null : JSONUtils.getString(message, "directionOption");
		// An absent or null endGunCount leaves the current count unchanged rather than resetting
		// it.
		if (message.has("endGunCount") && !message.isNull("endGunCount")) {
			this.endGunCount = message.getInt("endGunCount");
		}
		// With rules present, a missing or null additionalDirectionOption blanks the label and
		// value, and getBoolean requires manualAlignmentDisabled to be present.
		if (message.has("directionOptionRules") && !message.isNull("directionOptionRules")) {
			JSONObject directionOptionRules = JSONUtils.getJSONObject(message, "directionOptionRules");
			if (directionOptionRules != null && directionOptionRules.has("additionalDirectionOption") && 
					!directionOptionRules.isNull("additionalDirectionOption")) {
				JSONObject additionalDirectionOption = directionOptionRules.getJSONObject("additionalDirectionOption");
				this.maLabel = additionalDirectionOption.getString("label");
				this.maValue = additionalDirectionOption.getString("value");
			} else {
				this.maLabel = "";
				this.maValue = "";
			}
			this.manualAlignmentDisabled = directionOptionRules.getBoolean("manualAlignmentDisabled");
		} else {
			this.maLabel = "";
			this.maValue = "";
		}
		// duration is null whenever the helper returns null for fullCircleTime.
		Double fullCircleTime = JSONUtils.getDoubleObject(message, "fullCircleTime");
		if (fullCircleTime == null) {
			duration = null;
		} else {
			duration = Double.valueOf(fullCircleTime);
		}
		// Data rows are indexed by name, so a later duplicate overrides an earlier one, and a
		// missing name passes null to setDataField; getJSONArray throws if "data" is absent.
		Map<String, JSONObject> values = new HashMap<String, JSONObject>();
		JSONArray data = message.getJSONArray("data");
		for (int index = 0; index < data.length(); index++) {
			JSONObject row = data.getJSONObject(index);
			values.put(row.getString("name"), row);
		}
		setDataField(PRESSURE, values.get(PRESSURE));
		setDataField(FLOW, values.get(FLOW));
		setDataField(VOLTAGE, values.get(VOLTAGE));
		setDataField(TEMPERATURE, values.get(TEMPERATURE));
		// Emptied before reuse so sensor rows cannot be picked up as accessories.
		values.clear();
		
		// Accessory rows are required and are matched by name in the same way as the sensor rows.
		JSONArray accessories = message.getJSONArray("accessories");
		for (int index = 0; index < accessories.length(); index++) {
			JSONObject row = accessories.getJSONObject(index);
			values.put(row.getString("name"), row);
		}
		setAccessoryField(CHEMIGATION, values.get(CHEMIGATION));
		setAccessoryField(ACCESSORY1, values.get(ACCESSORY1));
		setAccessoryField(ACCESSORY2, values.get(ACCESSORY2));
	}
}
