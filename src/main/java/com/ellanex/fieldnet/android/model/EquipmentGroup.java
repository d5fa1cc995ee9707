package com.ellanex.fieldnet.android.model;

import java.util.Collection;
import java.util.LinkedList;

public class EquipmentGroup {
	private final long id;
	private String name;
	private final Collection<Long> equipmentIds = new LinkedList<Long>();

	public EquipmentGroup(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Collection<Long> getEquipmentIds() {
		return equipmentIds;
	}
}
