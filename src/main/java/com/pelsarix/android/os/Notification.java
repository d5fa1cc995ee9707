package com.pelsarix.android.os;

/** A named message with an optional object, delivered by NotificationCenter. */
public class Notification {

	private final String name;
	private final Object object;

	public Notification(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}
}
