/*
 * Holds a configuration's id, name, display flags, field-name sets, direction lists and plans. The
 * collections are final, and their getters return the live objects, so callers fill and clear them
 * in place rather than through setters. getDirections turns the stored direction names into
 * EquipmentDirection values, and getPlan looks a plan up by its id.
 */
package com.ellanex.fieldnet.android.model;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Configuration {
	public static final String CONFIGURATION_UPDATE = "CONFIGURATION_UPDATE";

	private long id;
	private String name;
	private boolean displayVoltage;
	private boolean displayTemperature;
	private final Set<String> availableFields = new HashSet<String>();
	private final Set<String> requiresWaterFields = new HashSet<String>();

	/**
	 * Names and values are two separate lists; nothing here keeps their lengths in step, and
	 * getDirections reads only the names.
	 */
	private final List<String> availableDirectionsNames = new LinkedList<String>();
	private final List<String> availableDirectionsValues = new LinkedList<String>();

	private final List<Plan> plans = new LinkedList<Plan>();
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean getDisplayVoltage() {
		return displayVoltage;
	}
	public void setDisplayVoltage(boolean displayVoltage) {
		this.displayVoltage = displayVoltage;
	}
	public boolean getDisplayTemperature() {
		return displayTemperature;
	}
	public void setDisplayTemperature(boolean displayTemperature) {
		this.displayTemperature = displayTemperature;
	}
	public Set<String> getAvailableFields() {
		return availableFields;
	}
	public Set<String> getRequiresWaterFields() {
		return requiresWaterFields;
	}
	public List<String> getAvailableDirectionsNames() {
		return availableDirectionsNames;
	}
	public List<String> getAvailableDirectionsValues() {
		return availableDirectionsValues;
	}
	
	/**
	 * Builds one EquipmentDirection per name, in list order; any name other than Start, Forward or
	 * Reverse becomes STOPPED, so ["Forward", "Halt"] gives [FORWARD, STOPPED], and an empty list
	 * gives an empty array.
	 */
	public EquipmentDirection[] getDirections() {
		EquipmentDirection[] directions = new EquipmentDirection[availableDirectionsNames.size()];
		for (int i=0;i<availableDirectionsNames.size();i++) {
			directions[i] = EquipmentDirection.getDirectionForDescription(availableDirectionsNames.get(i));
		}
		return directions;
	}
	/**
	 * Linear search that returns the first plan with a matching id, or null when none matches.
	 */
	public Plan getPlan(long id) {
		for (Plan plan : plans) {
			if (plan.getId() == id) {
				return plan;
			}
		}
		return null;
	}
	public List<Plan> getPlans() {
		return plans;
	}
	
	
}
