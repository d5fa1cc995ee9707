package com.ellanex.fieldnet.android.model;

import java.util.List;

public class EndGunTable {
	private int tableNumber;
	private List<EndGunTableArea> tableAreas;

	public int getTableNumber() {
		return tableNumber;
	}
	public void setTableNumber(int tableNumber) {
		this.tableNumber = tableNumber;
	}
	public List<EndGunTableArea> getTableAreas() {
		return tableAreas;
	}
	public void setTableAreas(List<EndGunTableArea> tableAreas) {
		this.tableAreas = tableAreas;
	}
}
