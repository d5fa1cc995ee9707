/*
 * Drives the pivot and lateral dashboards through their views against a test server whose JSON
 * data the tests change before an action and read after a save. The static tabs and dash fields
 * are set by open and row and then shared by every helper, so a test opens a dashboard before it
 * touches any field. row taps the equipment row, waits for the dashboard header, climbs to the
 * header's list row and waits until the direction field is available. waitForFeedback puts a fresh
 * subtitle on the server before it runs an action, then waits until the status field shows that
 * subtitle. tap and choose act on the latest dialog, and find searches the view tree depth-first.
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

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.TabsActivity;
import com.ellanex.fieldnet.android.view.field.DirectionSelectField;
import com.ellanex.fieldnet.android.view.field.InfoField;
import com.ellanex.fieldnet.android.view.field.NumberField;
import com.ellanex.fieldnet.android.view.field.PlanSelectField;
import com.ellanex.fieldnet.android.view.field.ServiceStopField;
import com.ellanex.fieldnet.android.view.field.SpeedDepthField;
import com.ellanex.fieldnet.android.view.field.ToggleField;
import com.ellanex.fieldnet.android.view.widget.EquipmentView;
import com.ellanex.fieldnet.android.view.widget.LateralView;
import com.ellanex.fieldnet.android.view.widget.PivotView;

/** Jobs of the pivot and lateral dashboards: run settings, manual alignment, end-gun tables, history, first visit. */
@Config(qualifiers = "w480dp-h2400dp")
public class PivotJobsTest extends Fn3Harness {

	/**
	 * Static so that the static helpers can share it; open sets it, and row and layout read it.
	 */
	static TabsActivity tabs;
	/** The dashboard fragment's view, with its title bar, slide menu and help overlay. */
	static View dash;

	/** Signs in, then opens the equipment's dashboard from the Equipment tab; returns its list header. */
	static View open(String title, int headerField) throws Exception {
		tabs = signIn();
		return row(title, headerField);
	}

	/** Taps the equipment's row in the Equipment tab and waits for its dashboard's list header. */
	static View row(final String title, final int headerField) throws Exception {
		final ListView list = (ListView) tabs.findViewById(android.R.id.list);
		// A one-element array lets the anonymous Condition store the found index, because captured
		// locals cannot be reassigned.
		final int[] row = new int[1];
		waitFor(title + " row", new Condition() {
			public boolean holds() {
				// Layout runs on every try so that rows which arrive later get child views to
				// search.
				layout();
				for (int i = 0; i < list.getChildCount(); i++) {
					// Matches any TextView in the row whose text equals the title exactly.
					if (find(list.getChildAt(i), TextView.class, title) != null) {
						row[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		// The child index is also passed as the adapter position, which matches only while the
		// list's first visible position is 0.
		list.performItemClick(list.getChildAt(row[0]), row[0], list.getItemIdAtPosition(row[0]));
		waitFor("dashboard", new Condition() {
			public boolean holds() {
				layout();
				// dash is reassigned on each try, so it ends up as the view of the fragment now in
				// realtabcontent.
				dash = tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
				return dash != null && dash.findViewById(headerField) != null && dash.findViewById(headerField).isShown();
			}
		});
		View h = dash.findViewById(headerField);
		// Climbs until the parent is a ListView, so h is the list row that holds all the header's
		// fields; if no ancestor is a ListView, the cast fails once it climbs past the window's
		// root.
		while (!(h.getParent() instanceof ListView)) {
			h = (View) h.getParent();
		}
		// The first DirectionSelectField in the header; waiting until it is available means
		// details and configuration have arrived before any test reads or edits fields.
		final DirectionSelectField direction = find(h, DirectionSelectField.class, null);
		waitFor("details and configuration", new Condition() {
			public boolean holds() {
				return direction.isAvailable();
			}
		});
		return h;
	}

	static void layout() {
		View d = tabs.getWindow().getDecorView();
		// The size comes from the display metrics, so the Config qualifiers decide how many rows
		// are laid out; the history tests use a 700dp height instead of 2400dp.
		int w = tabs.getResources().getDisplayMetrics().widthPixels, h = tabs.getResources().getDisplayMetrics().heightPixels;
		d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, w, h);
	}

	/** Marks the equipment's subtitle on the server, does the action and waits for the refresh after its feedback to show it. */
	static void waitForFeedback(final View status, int equipment, Runnable action) throws Exception {
		// nanoTime makes each marker different, so a subtitle left by an earlier call can never
		// end this wait.
		final String marker = "Refreshed " + System.nanoTime();
		// equipment is an index into the server's "equipment" array: the tests pass 0 for Pivot 1
		// and 1 for Lateral 1.
		server.data().getJSONArray("equipment").getJSONObject(equipment).put("subtitle", marker);
		// The action runs after the marker is stored, so only a refresh that happens after the
		// change can show it.
		action.run();
		waitFor("feedback", new Condition() {
			public boolean holds() {
				return marker.equals(((InfoField) status).getText());
			}
		});
	}

	/** Taps the dashboard header's Poll button. */
	static Runnable poll(final View header) {
		// Returned as a Runnable so that waitForFeedback can run the tap after the marker is set;
		// Poll is the first child of the header view's third child.
		return new Runnable() {
			public void run() {
				((ViewGroup) ((ViewGroup) header.findViewById(R.id.dashboardHeaderView)).getChildAt(2)).getChildAt(0).performClick();
			}
		};
	}

	static Runnable save() {
		return new Runnable() {
			public void run() {
				// Clicks the first Button labelled "Save" anywhere under the current dashboard.
				find(dash, Button.class, "Save").performClick();
			}
		};
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type, String text) {
		// Checks the root itself first, in pre-order. With text null any instance of the type
		// matches; with text set, the type must be a TextView, because of the cast.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return (T) root;
		}
		// The instanceof test in the loop condition stops the search at leaf views.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		// null means no match, and callers that chain performClick on the result then fail with a
		// NullPointerException.
		return null;
	}

	/** Taps each text in turn in the latest dialog, as on its buttons, radio buttons and keypad. */
	static Dialog tap(String... texts) {
		// The dialog is fetched once, so all texts are tapped in this dialog even if a tap opens
		// another one; calling tap() with no texts just idles and returns the latest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (String text : texts) {
			// Idling before each tap lets the previous click's work finish before the next label
			// is looked up.
			idle();
			find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
		}
		idle();
		return dialog;
	}

	/** Selects the position in the n-th spinner of the latest dialog. */
	static void choose(int n, int position) {
		// n counts the children of the first Spinner's parent, so views in that parent that are
		// not spinners count too.
		ViewGroup content = (ViewGroup) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class, null).getParent();
		((Spinner) content.getChildAt(n)).setSelection(position);
		idle();
	}

	static String alert() {
		// Reads the message of the latest AlertDialog, which the tests compare with string
		// resources.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Opens the pivot, dismisses the first-visit help and chooses Edit in the slide menu. */
	static View editPivot() throws Exception {
		final View v = open("Pivot 1", R.id.pivotStatusField);
		// The first-visit help has to be dismissed first: the last test shows the slide menu stays
		// invisible while the help is shown.
		dash.findViewById(R.id.btnHelpOk).performClick();
		chooseEdit();
		return v;
	}

	/** Chooses Edit in the open dashboard's slide menu. */
	static void chooseEdit() throws Exception {
		// The first ImageView in the title bar opens the slide menu.
		find(dash.findViewById(R.id.title_bar), ImageView.class, null).performClick();
		dash.findViewById(R.id.tvMenuEdit).performClick();
		idle();
	}

	@Test
	public void statusShowsThePivotAndPollRefreshesIt() throws Exception {
		final View v = open("Pivot 1", R.id.pivotStatusField);
		assertEquals(EquipmentView.EquipmentDetailLevel.DETAIL, ((PivotView) v.findViewById(R.id.pivot)).getDetailLevel());
		assertEquals("Running forward", ((InfoField) v.findViewById(R.id.pivotStatusField)).getText());
		// The position text ends with a degree sign.
		assertEquals("120.5\u00b0", ((InfoField) v.findViewById(R.id.pivotPositionField)).getText());
		assertEquals(Long.valueOf(1), ((PlanSelectField) v.findViewById(R.id.pivotPlanField)).getPlanId());
		assertEquals("Forward", ((DirectionSelectField) v.findViewById(R.id.pivotDirectionField)).getDirection());
		assertEquals(50d, ((SpeedDepthField) v.findViewById(R.id.pivotSpeedDepthField)).getSpeedField().getValue(), 0);
		assertTrue(((ToggleField) v.findViewById(R.id.pivotWaterField)).isOn());
		assertEquals(42d, ((NumberField) v.findViewById(R.id.pivotPresureField)).getValue(), 0);
		assertEquals(800d, ((NumberField) v.findViewById(R.id.pivotFlowField)).getValue(), 0);
		assertEquals(180d, ((ServiceStopField) v.findViewById(R.id.pivotServiceStopField)).getValue(), 0);
		assertTrue(((ToggleField) v.findViewById(R.id.accAccessory1)).isOn());
		assertEquals("480", ((TextView) v.findViewById(R.id.voltageValue)).getText().toString());
		assertEquals("72", ((TextView) v.findViewById(R.id.temperatureValue)).getText().toString());
		assertEquals("Table 1", ((TextView) v.findViewById(R.id.endgun1Table)).getText().toString());
		assertEquals("Table 2", ((TextView) v.findViewById(R.id.endgun2Table)).getText().toString());
		assertEquals("22.5 hrs", ((InfoField) v.findViewById(R.id.pivotDurationField)).getText());
		// The header's second child is the text that Poll is expected to change; it is saved here
		// and compared after the refresh.
		final TextView updated = (TextView) ((ViewGroup) v.findViewById(R.id.dashboardHeaderView)).getChildAt(1);
		final String before = updated.getText().toString();
		waitForFeedback(v.findViewById(R.id.pivotStatusField), 0, poll(v));
		assertFalse(before.equals(updated.getText().toString()));
	}

	@Test
	public void editAndSaveChangesThePivot() throws Exception {
		final View v = editPivot();
		v.findViewById(R.id.pivotDirectionField).performClick();
		tap("Reverse", "Done");
		v.findViewById(R.id.pivotSpeedDepthField).performClick();
		// Keypad 7 then 5 enters 75, which the server later stores as rate 75.0.
		tap("7", "5", "Done");
		v.findViewById(R.id.pivotPlanField).performClick();
		// Picks position 1 in the dialog's second spinner, which the server later records as
		// planStep 2.
		choose(1, 1);
		tap("Done");
		v.findViewById(R.id.pivotServiceStopField).performClick();
		// Enters 200 with Auto Repeat, which is read back as servicePosition 200.0 with
		// serviceStopRepeat true.
		tap("2", "0", "0", "Auto Repeat", "Done");
		v.findViewById(R.id.accAccessory2).performClick();
		// Accessory 2 turned on is read back from index 2 of the server's accessories array.
		tap("On", "Done");
		v.findViewById(R.id.pivotWaterField).performClick();
		tap("Off", "Done");
		v.findViewById(R.id.endgun1Table).performClick();
		// Position 1 in the end-gun spinner becomes runTable 2, shown as "Table 2".
		choose(0, 1);
		tap("Done");
		// Answers with OK the dialog left open after the end-gun table is chosen.
		tap("OK");
		waitForFeedback(v.findViewById(R.id.pivotStatusField), 0, save());
		JSONObject p = server.data().getJSONArray("equipment").getJSONObject(0);
		// All eight saved values are joined into one string so that a single failure shows every
		// value at once.
		assertEquals("Reverse|75.0|false|2|200.0|true|true|2", p.get("directionOption") + "|" + p.get("rate") + "|" + p.get("water") + "|" + p.get("planStep")
				+ "|" + p.getJSONObject("icon").getJSONObject("servicePosition").get("value") + "|" + p.get("serviceStopRepeat")
				+ "|" + p.getJSONArray("accessories").getJSONObject(2).get("value") + "|" + p.getJSONArray("endGuns").getJSONObject(0).get("runTable"));
		assertEquals("Reverse", ((DirectionSelectField) v.findViewById(R.id.pivotDirectionField)).getDirection());
		assertEquals(75d, ((SpeedDepthField) v.findViewById(R.id.pivotSpeedDepthField)).getSpeedField().getValue(), 0);
		assertFalse(((ToggleField) v.findViewById(R.id.pivotWaterField)).isOn());
		assertEquals("2", ((PlanSelectField) v.findViewById(R.id.pivotPlanField)).getPlanStep());
		assertEquals("Table 2", ((TextView) v.findViewById(R.id.endgun1Table)).getText().toString());
	}

	@Test
	public void badValuesShowTheirMessagesAndCancelRestores() throws Exception {
		final View v = editPivot();
		v.findViewById(R.id.pivotSpeedDepthField).performClick();
		// 150 is rejected: the keypad stays open and the alert shows the speed message, so the
		// keypad has to be cancelled by hand.
		Dialog keypad = tap("1", "5", "0", "Done");
		assertTrue(keypad.isShowing());
		assertEquals(tabs.getString(R.string.speed_value_invalid), alert());
		keypad.cancel();
		v.findViewById(R.id.pivotWaterField).performClick();
		tap("Off", "Done");
		v.findViewById(R.id.accChemigation).performClick();
		tap("On", "Done");
		// Chemigation needs the water on, and the water was switched off just before.
		assertEquals(tabs.getString(R.string.water_must_be_on_to_turn_on_chemigation), alert());
		find(dash, Button.class, "Cancel").performClick();
		idle();
		assertEquals(50d, ((SpeedDepthField) v.findViewById(R.id.pivotSpeedDepthField)).getSpeedField().getValue(), 0);
		assertTrue(((ToggleField) v.findViewById(R.id.pivotWaterField)).isOn());
		assertFalse(((ToggleField) v.findViewById(R.id.accChemigation)).isOn());
		// The server still has the water on, so Cancel sent nothing and also restored the fields
		// on screen.
		assertTrue(server.data().getJSONArray("equipment").getJSONObject(0).getBoolean("water"));
	}

	@Test
	public void manualAlignmentWaitsForAgreementAndSendsTheAnswer() throws Exception {
		final View v = editPivot();
		v.findViewById(R.id.pivotDirectionField).performClick();
		tap("Manual Alignment", "Done");
		AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(server.data().getJSONObject("configurations").getString("manualAlignLegal"),
				((TextView) legal.findViewById(R.id.tvLegalDesc)).getText().toString());
		// The positive button stays disabled until the agree box is checked.
		assertFalse(legal.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		legal.findViewById(R.id.cbAgree).performClick();
		legal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForAccepted("true");
		waitForFeedback(v.findViewById(R.id.pivotStatusField), 0, save());
		assertEquals("Manual Alignment", server.data().getJSONArray("equipment").getJSONObject(0).get("directionOption"));
		// Editing again and pressing Done with Manual Alignment still chosen brings back the legal
		// dialog; declining it must send accepted false.
		chooseEdit();
		v.findViewById(R.id.pivotDirectionField).performClick();
		tap("Done");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForAccepted("false");
	}

	static void waitForAccepted(final String answer) throws Exception {
		waitFor("accepted " + answer, new Condition() {
			public boolean holds() throws Exception {
				// optString returns an empty string when the key is missing, so the wait keeps
				// going until the server records the answer.
				return answer.equals(server.data().getJSONArray("equipment").getJSONObject(0).optString("accepted"));
			}
		});
	}

	@Test
	public void twoEndGunsWithOnlyOneListedStillOpenTheDashboard() throws Exception {
		// Leaves only one end-gun entry on the server for a pivot that has two end guns.
		server.data().getJSONArray("equipment").getJSONObject(0).getJSONArray("endGuns").remove(1);
		assertEquals("Running forward", ((InfoField) open("Pivot 1", R.id.pivotStatusField).findViewById(R.id.pivotStatusField)).getText());
	}

	@Test
	public void endGunTablesChangeOnTheServer() throws Exception {
		open("Pivot 1", R.id.pivotStatusField);
		dash.findViewById(R.id.btnHelpOk).performClick();
		find(dash.findViewById(R.id.title_bar), ImageView.class, null).performClick();
		dash.findViewById(R.id.tvManageEndGun2).performClick();
		idle();
		// Managing end gun 2 replaces the dashboard, so the new fragment's view is read again
		// instead of dash.
		View m = tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
		find(m.findViewById(R.id.title_bar), ImageView.class, null).performClick();
		m.findViewById(R.id.tvEditEndGun2).performClick();
		idle();
		layout();
		ListView list = (ListView) m.findViewById(android.R.id.list);
		list.getChildAt(1).findViewById(R.id.llEndGun).performClick();
		// 360 brings up the end-gun maximum alert; after OK, 280 and 320 are entered as the area's
		// start and stop.
		tap("3", "6", "0", "Next");
		assertEquals(tabs.getString(R.string.end_gun_max_value), alert());
		tap("OK");
		tap("2", "8", "0", "Next");
		tap("3", "2", "0", "Done");
		list.getChildAt(2).findViewById(R.id.llEndGun).performClick();
		// Deletes the next row's area and confirms with OK; its startPosition is later read as
		// "null".
		tap("Delete");
		tap("OK");
		// The edits have to survive the activity pausing and resuming before Save is pressed.
		controller.pause().resume();
		settle();
		layout();
		find(m, Button.class, "Save").performClick();
		tap("OK");
		final JSONObject gun = server.data().getJSONArray("equipment").getJSONObject(0).getJSONArray("endGuns").getJSONObject(1);
		waitFor("table 2 saved", new Condition() {
			public boolean holds() throws Exception {
				// Matches 280 directly followed by a stopPosition of 320 in the serialized tables
				// text.
				return gun.getJSONArray("tables").toString().contains("\"280\",\"stopPosition\":\"320\"");
			}
		});
		assertEquals("null", gun.getJSONArray("tables").getJSONObject(1).getJSONArray("areas").getJSONObject(1).getString("startPosition"));
		assertEquals(2, gun.getJSONArray("tables").length());
		find(m.findViewById(R.id.title_bar), ImageView.class, null).performClick();
		m.findViewById(R.id.tvEditEndGun1).performClick();
		idle();
		find(m, Button.class, "Save").performClick();
		idle();
		((AlertDialog) tap()).findViewById(R.id.cbActive).performClick();
		tap("OK");
		waitFor("table 1 active", new Condition() {
			public boolean holds() throws Exception {
				return "1".equals(gun.getString("runTable"));
			}
		});
	}

	@Test
	public void lateralShowsPollsAndSavesItsSettings() throws Exception {
		final View v = open("Lateral 1", R.id.lateralStatusField);
		assertEquals(EquipmentView.EquipmentDetailLevel.DETAIL, ((LateralView) v.findViewById(R.id.lateral)).getDetailLevel());
		assertEquals("Stopped", ((InfoField) v.findViewById(R.id.lateralStatusField)).getText());
		assertEquals("Stop", ((DirectionSelectField) v.findViewById(R.id.lateralDirectionField)).getDirection());
		assertEquals(35d, ((NumberField) v.findViewById(R.id.lateralPresureField)).getValue(), 0);
		// Auto repeat is on for the lateral's service stop.
		assertTrue(((ServiceStopField) v.findViewById(R.id.lateralServiceStopField)).isAutoRepeatOn());
		waitForFeedback(v.findViewById(R.id.lateralStatusField), 1, poll(v));
		// The lateral's Edit is a button on the dashboard, not a slide-menu item.
		find(dash, Button.class, "Edit").performClick();
		v.findViewById(R.id.lateralDirectionField).performClick();
		tap("Forward", "Done");
		v.findViewById(R.id.lateralSpeedDepthField).performClick();
		tap("6", "0", "Done");
		waitForFeedback(v.findViewById(R.id.lateralStatusField), 1, save());
		JSONObject l = server.data().getJSONArray("equipment").getJSONObject(1);
		assertEquals("Forward|60.0", l.get("directionOption") + "|" + l.get("rate"));
		assertEquals("Forward", ((DirectionSelectField) v.findViewById(R.id.lateralDirectionField)).getDirection());
		find(dash, Button.class, "Edit").performClick();
		v.findViewById(R.id.lateralSpeedDepthField).performClick();
		// 90 is entered and then cancelled, so the speed must read the saved 60 again.
		tap("9", "0", "Done");
		find(dash, Button.class, "Cancel").performClick();
		assertEquals(60d, ((SpeedDepthField) v.findViewById(R.id.lateralSpeedDepthField)).getSpeedField().getValue(), 0);
	}

	@Test
	@Config(qualifiers = "w480dp-h700dp")
	public void pivotHistoryPagesInAndOpensARecord() throws Exception {
		// Record 3 must have id 9107, and the list is complete once its last id is 9101.
		history("Pivot 1", R.id.pivotStatusField, 3, 9107, 9101, "Running Forward");
	}

	@Test
	@Config(qualifiers = "w480dp-h700dp")
	public void historyRecordWithoutAPositionShowsAnEmptyCell() throws Exception {
		View detail = history("Pivot 1", R.id.pivotStatusField, 7, 9103, 9101, "Stopped");
		View label = find(detail, TextView.class, tabs.getString(R.string.position));
		// The value cell sits next to the Position label under the same parent, and it is empty
		// for this record.
		assertEquals("", ((TextView) ((View) label.getParent()).findViewById(R.id.cellValue)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w480dp-h700dp")
	public void lateralHistoryPagesInAndOpensARecord() throws Exception {
		history("Lateral 1", R.id.lateralStatusField, 3, 9206, 9201, "Stopped");
	}

	/** Scrolls the history to its end until both pages (5 records each) are in, then opens the record at the position. */
	static View history(String title, int headerField, int at, long id, final long oldest, String status) throws Exception {
		open(title, headerField);
		final ListView list = (ListView) dash.findViewById(android.R.id.list);
		waitFor("all records", new Condition() {
			public boolean holds() {
				// Selecting the last item scrolls to the end on every try, so later records can
				// page in; the wait ends when the last item's id is the oldest one.
				list.setSelection(list.getCount() - 1);
				layout();
				return list.getItemIdAtPosition(list.getCount() - 1) == oldest;
			}
		});
		assertEquals(id, list.getItemIdAtPosition(at));
		list.setSelection(at);
		layout();
		// After scrolling, the children are only the visible rows, so the child index is the
		// position minus the first visible one: with first visible 5, position 7 is child 2.
		list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, id);
		idle();
		View detail = tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
		assertTrue(find(detail, TextView.class, status) != null);
		return detail;
	}

	@Test
	public void switchingAnAccessoryOffKeepsTheDepthEntry() throws Exception {
		final View v = editPivot();
		v.findViewById(R.id.accAccessory1).performClick();
		tap("Off", "Done");
		v.findViewById(R.id.pivotSpeedDepthField).performClick();
		idle();
		// The depth entry's label must still be shown in the speed dialog after accessory 1 is
		// switched off.
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, tabs.getString(R.string.depth_to_apply) + " (in)").isShown());
	}

	@Test
	public void endGunHelpShowsOnceThenTheMenuOpens() throws Exception {
		open("Pivot 1", R.id.pivotStatusField);
		View menu = dash.findViewById(R.id.llMenu);
		assertTrue(dash.findViewById(R.id.llDripHelper).isShown());
		find(dash.findViewById(R.id.title_bar), ImageView.class, null).performClick();
		// While the help overlay shows, tapping the menu icon leaves the menu invisible.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		dash.findViewById(R.id.btnHelpOk).performClick();
		assertFalse(dash.findViewById(R.id.llDripHelper).isShown());
		find(dash.findViewById(R.id.title_bar), ImageView.class, null).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Going back and opening the pivot again must not bring back the help that was already
		// dismissed.
		tabs.onBackPressed();
		row("Pivot 1", R.id.pivotStatusField);
		assertFalse(dash.findViewById(R.id.llDripHelper).isShown());
	}
}
