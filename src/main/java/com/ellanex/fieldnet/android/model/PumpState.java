package com.ellanex.fieldnet.android.model;

public enum PumpState {
	NORMAL, PRESSURIZING, REGULATING, LOCKED;

	/**
	 * Matching is exact and case-sensitive, and the text is "regulate". Null or any other text
	 * yields NORMAL.
	 */
	public static PumpState getStateForDescription(String description) {
		return "regulate".equals(description) ? REGULATING : "locked".equals(description) ? LOCKED : "pressurizing".equals(description) ? PRESSURIZING : NORMAL;
	}
}
