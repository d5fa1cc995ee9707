/*
 * Drives the app's push handling by sending the C2DM broadcasts to the signed-in TabsActivity and
 * checking the effects against the local server's data. A registration pushes the token to the
 * server's user entry and stores it in the c2dmPref preferences. An unregistration removes it
 * again. An alert push makes the app fetch alerts again, so the tab badge count and the alerts
 * list grow.
 */
package com.ellanex.fieldnet.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.TabsActivity;

public class PushJobsTest extends Fn3Harness {

	/**
	 * Builds an intent with the C2DM action prefix and the app's package as category, so it
	 * matches what a real push delivery would carry.
	 */
	private static Intent push(String action) {
		return new Intent("com.google.android.c2dm.intent." + action).addCategory("com.ellanex.fieldnet.android");
	}

	@Test
	public void registration() throws Exception {
		TabsActivity tabs = signIn();
		tabs.sendBroadcast(push("REGISTRATION").putExtra("registration_id", "device-6"));
		// The token reaches the server asynchronously, so the check polls until it arrives.
		// optJSONObject also covers a push entry that is still missing or set to JSON null.
		waitFor("token on the server", new Condition() {
			public boolean holds() throws Exception {
				JSONObject push = server.data().getJSONObject("users").getJSONObject("grower@example.com").optJSONObject("push");
				return push != null && "device-6".equals(push.getString("token"));
			}
		});
		SharedPreferences prefs = tabs.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE);
		assertEquals("device-6", prefs.getString("registrationKey", null));
		// An unregistration carries the package name, and idle() lets the receiver finish before
		// the preferences are read.
		tabs.sendBroadcast(push("REGISTRATION").putExtra("unregistered", "com.ellanex.fieldnet.android"));
		idle();
		assertFalse(prefs.contains("registrationKey"));
	}

	@Test
	public void alert() throws Exception {
		TabsActivity tabs = signIn();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The badge lives inside the custom indicator view of the alerts tab, which is reached
		// through the Robolectric shadows of the TabHost and its spec.
		final TextView badge = (TextView) shadowOf(shadowOf(host).getSpecByTag("alerts")).getIndicatorAsView().findViewById(R.id.badge);
		waitFor("alerts", new Condition() {
			public boolean holds() {
				return "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE;
			}
		});
		// A fourth alert is added on the server before the push, so the badge reaching 4 shows
		// that the push caused a new fetch.
		server.data().getJSONArray("alerts").put(new JSONObject().put("AlertId", 5004).put("DeviceId", 102).put("message", "Lateral 1 stopped: end of field")
				.put("date", "2024-05-11 07:00:00+0000"));
		tabs.sendBroadcast(push("RECEIVE").putExtra("message", "alert"));
		waitFor("badge", new Condition() {
			public boolean holds() {
				return "4".equals(badge.getText().toString());
			}
		});
		host.setCurrentTabByTag("alerts");
		idle();
		ListView list = (ListView) tabs.getSupportFragmentManager().findFragmentByTag("alerts").getView().findViewById(android.R.id.list);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Lateral 1", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.cellTitle)).getText().toString());
	}
}
