package com.ellanex.fieldnet.android.model;

public class GaugeMarker {
	private final double value;
	private final String label;
	private final String fillColor;
	private final String strokeColor;

	public GaugeMarker(double value, String label, String fillColor, String strokeColor) {
		this.value = value;
		this.label = label;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	public double getValue() {
		return value;
	}
	public String getLabel() {
		return label;
	}
	public String getFillColor() {
		return fillColor;
	}
	public String getStrokeColor() {
		return strokeColor;
	}
}
