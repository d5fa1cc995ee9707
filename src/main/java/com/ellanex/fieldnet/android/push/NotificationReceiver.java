package com.ellanex.fieldnet.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that re-broadcasts every received notification as an
 * "ALERT_NOTIFICATION" intent.
 * 
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The incoming intent and its extras are ignored; listeners only learn that some
		// notification arrived.
		context.sendBroadcast(new Intent("ALERT_NOTIFICATION"));
	}
}
