/*
 * Drives the drip controller dashboard of row 104 through sign-in, the equipment list and its
 * title-bar menu, while editing the server's JSON to change what the next request returns. The
 * static helpers, also used by DeviceJobsTest, read a window as one string of shown texts, each
 * followed by |. They also find and click shown views by type or text, and tap rows by adapter id,
 * idling the UI thread first so posted work is visible. Checks poll that string and the server's
 * data with waitFor() until both agree.
 */
package com.ellanex.fieldnet.android.app.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.TabsActivity;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

/** Jobs of the drip controller dashboard and its weekly schedule, on a screen tall enough to show all rows. */
@Config(qualifiers = "w400dp-h3000dp")
public class DripJobsTest extends Fn3Harness {

	private TabsActivity tabs;

	/** Taps the row with this id in the list on screen and returns the screen shown then. */
	static Fragment tapRow(final TabsActivity tabs, final long id) throws Exception {
		final ListView[] list = new ListView[1];
		final int[] at = {-1};
		waitFor("row " + id, new Condition() {
			public boolean holds() {
				shown(tabs);
				list[0] = (ListView) find(tabs.getWindow().getDecorView(), ListView.class);
				for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getCount(); i++) {
					// Keeps the last position whose adapter id matches; once found, it stays set
					// across polls.
					at[0] = list[0].getAdapter().getItemId(i) == id ? i : at[0];
				}
				// Also waits until that position has a child view. With the first visible position
				// at 0 and the row at position 3, at least 4 children are needed.
				return at[0] >= 0 && list[0].getChildCount() > at[0] - list[0].getFirstVisiblePosition();
			}
		});
		// as a tap does, the id is read from the adapter right before the click
		list[0].performItemClick(list[0].getChildAt(at[0] - list[0].getFirstVisiblePosition()), at[0], list[0].getAdapter().getItemId(at[0]));
		// shown() is called here for its idle, so the work the click posts has run before the
		// fragment lookup.
		shown(tabs);
		return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** The texts the person sees in the activity's window, in order. */
	static String shown(Activity activity) {
		idle();
		// Example: a window with the texts Stopped and 6.0 hrs yields ...|Stopped|6.0 hrs|, so
		// searching for |Stopped| matches a whole text. An empty text leaves ||, as in the Depth
		// check below.
		return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	/** The first shown view of this type. */
	static View find(View v, Class<?> type) {
		// Children are tried before the view itself. Only a shown view matches, and isShown() also
		// requires every ancestor to be visible.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(v) && v.isShown() ? v : null;
	}

	static StringBuilder texts(View v, StringBuilder out) {
		// A pre-order walk: a view's own text comes before its children's, in child index order.
		// Only shown TextViews contribute, buttons included.
		if (v instanceof TextView && v.isShown()) {
			out.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** Clicks the shown view with this text in the latest dialog and returns that dialog's texts. */
	static String tapInDialog(String text) {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The texts are read before the click, which may dismiss the dialog. The assertion message
		// lists them when no view matches.
		String all = texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
		assertTrue(all, click(dialog.getWindow().getDecorView(), text));
		idle();
		return all;
	}

	static boolean click(View v, String text) {
		// Matches the whole text exactly, and only on a shown, enabled, clickable view. The first
		// match in pre-order gets the click, and the search stops there.
		if (v instanceof TextView && v.isShown() && v.isEnabled() && v.isClickable() && ((TextView) v).getText().toString().equals(text)) {
			v.performClick();
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (click(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static void waitShown(final Activity activity, final String what) throws Exception {
		waitFor(what, new Condition() {
			public boolean holds() {
				return shown(activity).contains(what);
			}
		});
	}

	/** Opens the drip dashboard from the equipment list and waits until its history has loaded. */
	private void openDrip() throws Exception {
		// Row id 104 must open the drip dashboard. The wait for the history's Stopped row marks
		// the end of loading.
		assertEquals(DripControllDashboardFragment.class, tapRow(tabs, 104).getClass());
		waitShown(tabs, "|Stopped|6.0 hrs|");
	}

	private void signInAndOpenDrip(boolean help) throws Exception {
		tabs = signIn();
		openDrip();
		if (!help) {
			// Passing false dismisses the help overlay, which shows on the first visit to the
			// dashboard in a test.
			tabs.findViewById(R.id.btnHelpOk).performClick();
		}
	}

	private void menu(int item) {
		ViewGroup bar = (ViewGroup) find(tabs.getWindow().getDecorView(), TitleBar.class);
		((ViewGroup) ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(0)).getChildAt(0).performClick();
		shown(tabs);
		if (item != 0) {
			tabs.findViewById(item).performClick();
		}
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	private JSONObject drip() throws Exception {
		// The drip entry is index 3 of the server's equipment array. Edits to this object change
		// the server's next answers.
		return server.data().getJSONArray("equipment").getJSONObject(3);
	}

	private void poll() {
		View header = tabs.findViewById(R.id.dashboardHeaderView);
		((ViewGroup) ((ViewGroup) header).getChildAt(2)).getChildAt(0).performClick();
	}

	@Test
	public void dashboardShowsPlanGaugesSensorsStepsAndPollRefreshesIt() throws Exception {
		signInAndOpenDrip(true);
		String s = shown(tabs);
		// With the overlay still shown, the whole dashboard reads in order: plan status, progress,
		// current step, gauges, sensors and plan steps.
		assertTrue(s, s.contains("|Running|Daily|Started 06:00 AM|45%|Complete|01:30|Remaining Time|Step|Step 1|Z1,Z2|"
				+ "Pressure|40|psi|Flow|150|gpm|Current Demand|150|gpm|Capacity Remaining|50|gpm|Sensors|Soil Moisture|23 %|Air Temperature|64 °F|"
				+ "Plan Steps|Step 1|Z1,Z2|0.25|in|00:45|Wait|Wait|00:15|Step 2|Z2|0.5|in|01:00|"));
		tabs.findViewById(R.id.btnHelpOk).performClick();
		// These values change only after the screen has loaded, so seeing 60% and 00:50 proves
		// that poll() fetched again.
		drip().getJSONObject("plan").put("percentComplete", "60").put("remainingTime", "00:50");
		poll();
		waitShown(tabs, "|60%|Complete|00:50|");
	}

	@Test
	public void planStepZonesStayThroughARefresh() throws Exception {
		// The first step's id is set to 0 before loading. After a refresh, Step 1 must still list
		// the zones Z1,Z2.
		drip().getJSONObject("plan").getJSONArray("steps").getJSONObject(0).put("id", 0);
		signInAndOpenDrip(false);
		drip().getJSONObject("plan").put("percentComplete", "60");
		poll();
		waitShown(tabs, "|60%|");
		String s = shown(tabs);
		assertTrue(s, s.contains("|Plan Steps|Step 1|Z1,Z2|"));
	}

	@Test
	public void pauseRunAndStopEachConfirmAndShowTheNewState() throws Exception {
		signInAndOpenDrip(false);
		ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no network, the pause ends in the network-not-available alert. After settle(), the
		// server's plan state is still 1.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tabs.findViewById(R.id.pauseView).performClick();
		tapInDialog("Pause Plan");
		assertEquals(tabs.getString(R.string.network_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		settle();
		assertEquals("1", drip().getJSONObject("plan").getString("planState"));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Each pair is a confirm label and the plan state the server must reach. Pause gives 2,
		// run from the pause button gives 1, and stop through the play button gives 0.
		String[][] steps = {{"Pause Plan", "2"}, {"Run Plan", "1"}, {"Stop Plan", "0"}};
		for (final String[] step : steps) {
			tabs.findViewById(step[1].equals("0") ? R.id.playView : R.id.pauseView).performClick();
			assertTrue(tapInDialog(step[0]).contains(step[0]));
			// State 1 expects the running icon and a pause button; states 2 and 0 expect the
			// stopped icon and a run button.
			final int icon = step[1].equals("1") ? R.drawable.drip_controller_running : R.drawable.drip_controller_stopped;
			final int button = step[1].equals("1") ? R.drawable.action_pause_edit : R.drawable.action_run_edit;
			waitFor(step[0], new Condition() {
				public boolean holds() throws Exception {
					shown(tabs);
					return drip().getJSONObject("plan").getString("planState").equals(step[1])
							&& shadowOf(((ImageView) tabs.findViewById(R.id.dripControll)).getDrawable()).getCreatedFromResId() == icon
							&& shadowOf(tabs.findViewById(R.id.pauseView).getBackground()).getCreatedFromResId() == button;
				}
			});
		}
	}

	@Test
	public void filterFlushAndTemperatureProtectionRunFromTheMenuWhenAllowed() throws Exception {
		// With canRunTPP false, the menu offers the schedule and filter flush but no temperature
		// item. The flag is set true before the flush, and the menu opened afterwards offers the
		// temperature item, which menu() clicks.
		drip().put("canRunTPP", false);
		signInAndOpenDrip(false);
		menu(0);
		String offered = shown(tabs);
		assertTrue(offered, offered.contains("|Manage Schedule|Run Filter Flush|") && !offered.contains("Run Temperature"));
		drip().put("canRunTPP", true);
		tabs.findViewById(R.id.tvMenuRFF).performClick();
		waitFor("flush", new Condition() {
			public boolean holds() {
				shown(tabs);
				return text(R.id.tvSubTitle).equals("Filter Flush");
			}
		});
		menu(R.id.tvMenuRTPP);
		waitFor("temperature protection", new Condition() {
			public boolean holds() {
				shown(tabs);
				return text(R.id.tvSubTitle).equals("Temperature Protection");
			}
		});
	}

	@Test
	public void historyRecordOpensItsDetail() throws Exception {
		// The fifth history record under 104 gets a null depth before sign-in.
		server.data().getJSONObject("history").getJSONArray("104").getJSONObject(4).put("depth", JSONObject.NULL);
		signInAndOpenDrip(false);
		String s = shown(tabs);
		assertTrue(s, s.contains("|Time|Status|Duration|") && s.contains("|Running|1.0 hrs|") && s.contains("|Filter Flush|0.1 hrs|"));
		Fragment detail = tapRow(tabs, 9302);
		assertEquals(EquipmentHistoryFragment.class, detail.getClass());
		s = shown(tabs);
		// The detail expects its Depth label followed by an empty text, and the plan entry reads -
		// - -.
		assertTrue(s, s.contains("|Status|Filter Flush|Duration|0.1 hrs|Mode|Manual|Plan|- - -|") && s.contains("|Depth||"));
	}

	@Test
	public void planEndedOnTheServerLeavesTheDashboard() throws Exception {
		signInAndOpenDrip(false);
		drip().put("plan", JSONObject.NULL);
		poll();
		// With the plan null, progress and remaining time show placeholders, and no plan name or
		// step list remains.
		waitShown(tabs, "|- - -|Complete|- - : - -|");
		String s = shown(tabs);
		assertFalse(s, s.contains("Daily") || s.contains("Plan Steps"));
	}

	@Test
	public void helpOverlayShowsOnFirstVisitOnly() throws Exception {
		signInAndOpenDrip(true);
		assertTrue(shown(tabs).contains("|OK|Swipe or tap Menu to manage the schedule and run the controller functions.|"));
		tabs.findViewById(R.id.btnHelpOk).performClick();
		assertTrue(!shown(tabs).contains("Swipe or tap Menu"));
		tabs.onBackPressed();
		openDrip();
		assertTrue(!shown(tabs).contains("Swipe or tap Menu"));
	}

	@Test
	public void weeklyScheduleEditSavesToTheServerAndWarnsOfLimits() throws Exception {
		signInAndOpenDrip(false);
		menu(R.id.tvMenuManageSchedule);
		waitShown(tabs, "|Saturday|No plan|");
		String s = shown(tabs);
		assertTrue(s, s.contains("|Sunday|No plan|Monday|Plan|Start Time|Adjustment|Daily|06:00 AM|100%|Tuesday|"));
		click(tabs.getWindow().getDecorView(), "Edit");
		// Sunday had no plan: enable it, plan, 23:00, then 250% is past the plan's maximum and, at 23:00, past midnight
		tabs.findViewById(R.id.llDayFiled1).performClick();
		// These calls step through the day's editor: turn it on, pass the plan, set 23:00 on the
		// picker, then key 2, 5 and 0 for 250%.
		tapInDialog("ON");
		tapInDialog("Next");
		TimePicker picker = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timeEdit);
		picker.setCurrentHour(23);
		picker.setCurrentMinute(0);
		tapInDialog("Next");
		tapInDialog("2");
		tapInDialog("5");
		tapInDialog("0");
		tapInDialog("Done");
		// The two warnings come in this order, each dismissed with OK: the maximum run time first,
		// then the end of day.
		assertTrue(tapInDialog("OK").contains("Exceeds Maximum Run Time"));
		assertTrue(tapInDialog("OK").contains("Exceeds End of Day"));
		// Sunday is reopened and moved to 05:00. The saved adjustment below is 200, not the 250
		// typed.
		tabs.findViewById(R.id.llDayFiled1).performClick();
		tapInDialog("Next");
		((TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timeEdit)).setCurrentHour(5);
		tapInDialog("Done");
		// Saturday had no plan and no start time: a plan alone takes the default start
		tabs.findViewById(R.id.llDayFiled7).performClick();
		tapInDialog("Done");
		click(tabs.getWindow().getDecorView(), "Save");
		waitFor("saved schedule", new Condition() {
			public boolean holds() throws Exception {
				// Day entry 0 gaining plan id 7 marks that the save reached the server, since that
				// day showed No plan before.
				return server.data().getJSONObject("schedules").getJSONObject("104").getJSONArray("schedule").getJSONObject(0).getLong("planId") == 7;
			}
		});
		org.json.JSONArray week = server.data().getJSONObject("schedules").getJSONObject("104").getJSONArray("schedule");
		// The field order and values must match exactly: Sunday is entry 0 with 05:00 and 200, and
		// Saturday is entry 6 with the default 00:00 and 100.
		assertEquals("{\"disabled\":false,\"planId\":7,\"planName\":\"Daily\",\"startTime\":\"05:00\",\"adjustment\":200}", week.getJSONObject(0).toString());
		assertEquals("{\"disabled\":false,\"planId\":7,\"planName\":\"Daily\",\"startTime\":\"00:00\",\"adjustment\":100}", week.getJSONObject(6).toString());
		// The list shows the saved values again, with 05:00 as 05:00 AM and Saturday's 00:00 as
		// 12:00 AM.
		waitShown(tabs, "|Sunday|Plan|Start Time|Adjustment|Daily|05:00 AM|200%|Monday|");
		assertTrue(shown(tabs).contains("|Saturday|Plan|Start Time|Adjustment|Daily|12:00 AM|100%|"));
	}
}
