package com.ellanex.fieldnet.android.model.equipment;

public class AccessoryField {
	private final String name;
	private boolean value;

	public AccessoryField(String name, boolean value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public boolean getValue() {
		return value;
	}
	public void setValue(boolean value) {
		this.value = value;
	}
}
