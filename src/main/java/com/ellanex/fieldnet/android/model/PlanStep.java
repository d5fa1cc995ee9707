package com.ellanex.fieldnet.android.model;

public class PlanStep {
	private final String name;
	private final String value;

	public PlanStep(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
}
