package com.ellanex.fieldnet.android.model;

import java.util.LinkedList;
import java.util.List;

public class Settings {
	private long id;
	private String username;
	private String password;
	private String email;
	private String phone;
	private final List<NotificationSetting> notifications = new LinkedList<NotificationSetting>();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public List<NotificationSetting> getNotifications() {
		return notifications;
	}
}
