/*
 * Signs in, opens two equipment dashboards from the list by row id, and waits for their readings.
 * Each is then turned off through the title bar and its confirmation dialog, on a screen tall
 * enough to lay out every row. The helpers come from DripJobsTest.
 */
package com.ellanex.fieldnet.android.app.equipment;

import static com.ellanex.fieldnet.android.app.equipment.DripJobsTest.click;
import static com.ellanex.fieldnet.android.app.equipment.DripJobsTest.shown;
import static com.ellanex.fieldnet.android.app.equipment.DripJobsTest.tapInDialog;
import static com.ellanex.fieldnet.android.app.equipment.DripJobsTest.tapRow;
import static com.ellanex.fieldnet.android.app.equipment.DripJobsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.app.TabsActivity;

/** Jobs of the general I/O and pump station dashboards. */
@Config(qualifiers = "w400dp-h3000dp")
public class DeviceJobsTest extends Fn3Harness {

	/** Confirms the title bar's action and waits until the server's equipment changed and the opposite action is offered. */
	private void toggle(final TabsActivity tabs, final int index, String action, String question, final String next) throws Exception {
		// The dialog's button carries the same text as the title-bar action, so
		// tapInDialog(action) both checks the question and confirms it.
		assertTrue(click(tabs.getWindow().getDecorView(), action));
		assertTrue(tapInDialog(action).contains(question));
		waitFor(next, new Condition() {
			public boolean holds() throws Exception {
				// Done only when the server's equipment entry at this array index reads disabled
				// and the window shows the opposite action as a whole text.
				return !server.data().getJSONArray("equipment").getJSONObject(index).getBoolean("enabled") && shown(tabs).contains("|" + next + "|");
			}
		});
	}

	@Test
	public void generalIOShowsReadingsAndTurnsOffAfterConfirming() throws Exception {
		TabsActivity tabs = signIn();
		assertEquals(GeneralIODashboardFragment.class, tapRow(tabs, 105).getClass());
		// Texts are matched whole: the leading and trailing | bound each one.
		waitShown(tabs, "|Open|Line Pressure|30 psi|");
		toggle(tabs, 4, "Turn Off", "Turn off this device?", "Turn On");
	}

	@Test
	public void pumpStationShowsGaugesAndPumpsAndDisablesAfterConfirming() throws Exception {
		TabsActivity tabs = signIn();
		assertEquals(PumpStationDashboardFragment.class, tapRow(tabs, 103).getClass());
		waitShown(tabs, "||Pressure|65|psi|Flow|1,200|gpm|Power|75|kW|Inlet Pressure|Current Demand|Remaining Capacity|"
				+ "5.00|psi|900|gpm|300|gpm|Pumps|Pump 1|Enabled|Auto|Pump 2|Disabled|Off|");
		toggle(tabs, 2, "Disable", "Disable this pump station?", "Enable");
	}
}
