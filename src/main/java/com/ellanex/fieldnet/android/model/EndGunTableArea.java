package com.ellanex.fieldnet.android.model;

public class EndGunTableArea {
	private int areaNumber;
	private String startPosition;
	private String stopPosition;

	public int getAreaNumber() {
		return areaNumber;
	}
	public void setAreaNumber(int areaNumber) {
		this.areaNumber = areaNumber;
	}
	public String getStartPosition() {
		return startPosition;
	}
	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}
	public String getStopPosition() {
		return stopPosition;
	}
	public void setStopPosition(String stopPosition) {
		this.stopPosition = stopPosition;
	}
}
