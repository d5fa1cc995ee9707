/*
 * Maps the exact, case-sensitive descriptions Start, Forward and Reverse to directions; any other
 * text, including null, gives STOPPED.
 */
package com.ellanex.fieldnet.android.model;

public enum EquipmentDirection {
	FORWARD, REVERSE, STOPPED, STARTED;

	public static EquipmentDirection getDirectionForDescription(String description) {
		return "Start".equals(description) ? STARTED : "Forward".equals(description) ? FORWARD : "Reverse".equals(description) ? REVERSE : STOPPED;
	}
}
