package com.ellanex.fieldnet.android.model;

import java.util.LinkedList;
import java.util.List;

public class Gauge {
	private long id;
	private String title;
	private double value;
	private double min;
	private double max;
	private final List<GaugeColor> colors = new LinkedList<GaugeColor>();
	private final List<GaugeMarker> markers = new LinkedList<GaugeMarker>();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public double getMin() {
		return min;
	}
	public void setMin(double min) {
		this.min = min;
	}
	public double getMax() {
		return max;
	}
	public void setMax(double max) {
		this.max = max;
	}
	public List<GaugeColor> getColors() {
		return colors;
	}
	public List<GaugeMarker> getMarkers() {
		return markers;
	}
}
