package com.ellanex.fieldnet.android.model;

public class SchedulePlan {
	private long id;
	private String name;
	private long adjustMax;
	private long adjustDuration;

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
	public long getAdjustMax() {
		return adjustMax;
	}
	public void setAdjustMax(long adjustMax) {
		this.adjustMax = adjustMax;
	}
	public long getAdjustDuration() {
		return adjustDuration;
	}
	public void setAdjustDuration(long adjustDuration) {
		this.adjustDuration = adjustDuration;
	}
}
