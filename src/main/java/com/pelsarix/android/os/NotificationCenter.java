package com.pelsarix.android.os;

import java.util.ArrayList;
import java.util.List;

/** Delivers notifications synchronously, on the poster's thread, to a snapshot of the listeners. */
public class NotificationCenter {

	private static final NotificationCenter INSTANCE = new NotificationCenter();

	private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();

	public static NotificationCenter getInstance() {
		return INSTANCE;
	}

	public synchronized void addListener(NotificationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(NotificationListener listener) {
		listeners.remove(listener);
	}

	public void postNotification(Notification notification) {
		List<NotificationListener> copy;
		synchronized (this) {
			copy = new ArrayList<NotificationListener>(listeners);
		}
		for (NotificationListener listener : copy) {
			listener.onNotification(notification);
		}
	}

	public void postNotification(String name) {
		postNotification(new Notification(name, null));
	}
}
