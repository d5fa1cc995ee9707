package com.ellanex.fieldnet.android.model.equipment;

import com.ellanex.fieldnet.android.model.PumpState;

public class Pump {
	private long id;
	private String name;
	private String color;
	private String hoa;
	private boolean enabled;
	private String statusDescription;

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
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getHoa() {
		return hoa;
	}
	public void setHoa(String hoa) {
		this.hoa = hoa;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getStatusDescription() {
		return statusDescription;
	}
	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
	public PumpState getState() {
		return PumpState.getStateForDescription(statusDescription);
	}
}
