package com.ellanex.fieldnet.android.model;

public class NotificationSetting {
	private long id;
	private final String name;
	private final String label;
	private boolean on;

	public NotificationSetting(String name, String label, boolean on) {
		this.name = name;
		this.label = label;
		this.on = on;
	}

	public NotificationSetting(long id, String name, String label, boolean on) {
		this(name, label, on);
		this.id = id;
	}

	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public String getLabel() {
		return label;
	}
	public boolean isOn() {
		return on;
	}
	public void setOn(boolean on) {
		this.on = on;
	}
}
