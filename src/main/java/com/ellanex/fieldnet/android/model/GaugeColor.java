package com.ellanex.fieldnet.android.model;

public class GaugeColor {
	private final String color;
	private final double min;
	private final double max;

	public GaugeColor(String color, double min, double max) {
		this.color = color;
		this.min = min;
		this.max = max;
	}

	public String getColor() {
		return color;
	}
	public double getMin() {
		return min;
	}
	public double getMax() {
		return max;
	}
}
