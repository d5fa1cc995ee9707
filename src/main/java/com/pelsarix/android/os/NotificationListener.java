package com.pelsarix.android.os;

/** Receives every notification posted to the NotificationCenter. */
public interface NotificationListener {

	void onNotification(Notification notification);
}
