package com.ellanex.fieldnet.android.model;

public class Translation {
	private long id;
	private final String language;
	private final String key;
	private String value;

	public Translation(String language, String key, String value) {
		this.language = language;
		this.key = key;
		this.value = value;
	}

	public Translation(long id, String language, String key, String value) {
		this(language, key, value);
		this.id = id;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getLanguage() {
		return language;
	}
	public String getKey() {
		return key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
