/*
 * Signs in with one extra alert added to the server's data and checks the Alerts tab: the badge
 * count, the per-equipment list, the detail order and the read marks after returning. rows() reads
 * the list's laid-out children and badge() reads the tab indicator. Both return plain strings, so
 * one assertEquals compares a whole screen.
 */
package com.ellanex.fieldnet.android.app.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.SignInJobsTest;
import com.ellanex.fieldnet.android.app.TabsActivity;

/** Job: the Alerts tab lists alerts per equipment, shows them newest first, marks them read and counts the unread in its badge. */
public class AlertsJobsTest extends Fn3Harness {

	private TabsActivity tabs;

	/** Each row shown as "title|subtitle or date|count|light", headers left out. */
	private List<String> rows() {
		// The list only has child views after a layout, so the window is laid out by hand, 1600
		// pixels tall, which is enough for the rows checked here.
		View root = tabs.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		ListView list = ((ListFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.cellTitle) != null) {
				TextView count = (TextView) row.findViewById(R.id.alertCount);
				int light = shadowOf(((ImageView) row.findViewById(R.id.cellIcon)).getDrawable()).getCreatedFromResId();
				// Each row becomes title|count|light. The count appears only when visible, and the
				// light is named from the icon's resource: unread for blue, read for gray, ?
				// otherwise.
				rows.add(((TextView) row.findViewById(R.id.cellTitle)).getText() + "|"
						+ (count == null || count.getVisibility() != View.VISIBLE ? "" : count.getText()) + "|"
						+ (light == R.drawable.blue_light ? "unread" : light == R.drawable.gray_light ? "read" : "?"));
			}
		}
		return rows;
	}

	private String badge() {
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		TextView badge = (TextView) shadowOf(shadowOf(host).getSpecByTag("alerts")).getIndicatorAsView().findViewById(R.id.badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@Test
	public void alertsListPerEquipmentOpenNewestFirstMarkReadAndBadgeFalls() throws Exception {
		// The added alert raises the badge to 4, and it is listed first in the Pivot 1 detail
		// below.
		server.data().getJSONArray("alerts").put(new JSONObject("{\"AlertId\":5004,\"DeviceId\":101,\"message\":\"Pivot 1 restarted\",\"date\":\"2024-05-10 15:00:00+0000\"}"));
		tabs = follow(SignInJobsTest.typeAndSend("grower@example.com", "Grow-2024", false), TabsActivity.class);
		waitFor("the alert badge", new Condition() {
			public boolean holds() {
				return badge().equals("4");
			}
		});
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("alerts");
		idle();
		assertEquals("[Pivot 1|2|unread, Pump Station||unread, Drip 1||unread]", rows().toString());
		ListView list = ((ListFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		// Child 1 opens Pivot 1, the first row rows() reports. So child 0 is a row without a
		// title, which rows() skips.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle();
		assertEquals(EquipmentAlertsFragment.class, tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass());
		assertEquals("[Pivot 1 restarted||unread, Pivot 1 stopped: low pressure||unread]", rows().toString());
		// Opening the equipment drops the badge from 4 to 2 while its rows still show unread
		// lights. Back in the list, the Pivot 1 row shows read.
		assertEquals("2", badge());
		tabs.getSupportFragmentManager().popBackStackImmediate();
		idle();
		assertEquals("[Pivot 1|2|read, Pump Station||unread, Drip 1||unread]", rows().toString());
	}
}
