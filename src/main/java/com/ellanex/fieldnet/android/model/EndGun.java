package com.ellanex.fieldnet.android.model;

import java.util.List;

public class EndGun {
	private int number;
	private String name;
	private String runTable;
	private String status;
	private int noOfTables;
	private List<EndGunTable> tables;

	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRunTable() {
		return runTable;
	}
	public void setRunTable(String runTable) {
		this.runTable = runTable;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getNoOfTables() {
		return noOfTables;
	}
	public void setNoOfTables(int noOfTables) {
		this.noOfTables = noOfTables;
	}
	public List<EndGunTable> getTables() {
		return tables;
	}
	public void setTables(List<EndGunTable> tables) {
		this.tables = tables;
	}
}
