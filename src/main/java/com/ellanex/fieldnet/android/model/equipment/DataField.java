package com.ellanex.fieldnet.android.model.equipment;

import com.ellanex.fieldnet.android.Utils;

public class DataField {
	private final String name;
	private String value;
	private String uom;

	public DataField(String name, String value, String uom) {
		this.name = name;
		this.value = value;
		this.uom = uom;
	}

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getUom() {
		return uom;
	}
	public void setUom(String uom) {
		this.uom = uom;
	}

	/**
	 * Null for a null value; text that is no plain number goes through Utils.parseDouble (0 on failure).
	 */
	public Double getValueAsNumber() {
		if (value == null) {
			return null;
		}
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			return Double.valueOf(Utils.parseDouble(value));
		}
	}
}
