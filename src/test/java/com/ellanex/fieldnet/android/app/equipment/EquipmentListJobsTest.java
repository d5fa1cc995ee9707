/*
 * Signs in, waits for the Equipment tab to show five rows, then checks the rows, the filter, the
 * group picker and the dashboards each row opens. Every helper reads the tabs field that openTabs
 * sets, so openTabs must run first in each test. list forces a layout so the ListView has child
 * views to read. titles keeps only rows that have a cellTitle view. tapRow turns a title back into
 * a child position for performItemClick, and shown reports which fragment class now fills the tab
 * content.
 */
package com.ellanex.fieldnet.android.app.equipment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import android.database.DatabaseUtils;
import android.support.v4.app.ListFragment;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.EquipmentGroupFragment;
import com.ellanex.fieldnet.android.app.SignInJobsTest;
import com.ellanex.fieldnet.android.app.TabsActivity;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.view.widget.GroupTitle;
import com.ellanex.fieldnet.android.view.widget.TitleBar;

/** Job: the Equipment tab lists, filters and groups the server's equipment and opens dashboards. */
public class EquipmentListJobsTest extends Fn3Harness {

	/**
	 * Set by openTabs and read by every helper; it stays null until openTabs runs.
	 */
	private TabsActivity tabs;

	private TabsActivity openTabs() throws Exception {
		tabs = follow(SignInJobsTest.typeAndSend("grower@example.com", "Grow-2024", false), TabsActivity.class);
		waitFor("the equipment list", new Condition() {
			public boolean holds() {
				// Five titled rows is the full server list that the first test expects, so the
				// wait ends once all rows are laid out.
				return titles().size() == 5;
			}
		});
		return tabs;
	}

	private ListView list() {
		View root = tabs.getWindow().getDecorView();
		// A ListView creates its child views only during layout, so without this measure and
		// layout pass getChildCount could be zero and titles would come back empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		// The cast assumes the fragment in realtabcontent is a ListFragment; both the equipment
		// list and the group list are used through this helper.
		return ((ListFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
	}

	/** The titles of the rows shown, headers left out. */
	private List<String> titles() {
		ListView list = list();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.cellTitle);
			// Header rows have no cellTitle, so findViewById returns null and they are skipped.
			if (title != null)
				titles.add(title.getText().toString());
		}
		return titles;
	}

	private void tapRow(String title) {
		ListView list = list();
		// The +1 assumes exactly one title-less row sits above the first titled row: "Pivot 1" is
		// title index 2, which is child 3, the same child the first test reads. An unknown title
		// gives indexOf -1 and so row 0, the header.
		int row = titles().indexOf(title) + 1;
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	private Class<?> shown() {
		return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass();
	}

	@Test
	public void tabsLoadServerDataAndListEveryEquipmentWithTitleSubtitleAndIcon() throws Exception {
		openTabs();
		assertEquals("[Drip 1, Lateral 1, Pivot 1, Pump Station, Valve 1]", titles().toString());
		// Child 3 is Pivot 1 because the header takes child 0.
		View pivot = list().getChildAt(3);
		assertEquals("Running forward", ((TextView) pivot.findViewById(R.id.cellSubtitle)).getText().toString());
		assertEquals("PivotView", pivot.findViewById(R.id.cellIcon).getClass().getSimpleName());
		final SQLiteDatabase db = DAO.getInstance().getDatabase(tabs);
		// The list appears before the rest of the sign-in data is stored, so the table counts are
		// checked only once these tables are filled.
		waitFor("the rest of the data", new Condition() {
			public boolean holds() {
				return DatabaseUtils.queryNumEntries(db, "configurations") > 0 && DatabaseUtils.queryNumEntries(db, "equipment_data_fields") > 0
						&& DatabaseUtils.queryNumEntries(db, "notification_settings") == 3;
			}
		});
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "equipment_groups"));
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "alerts"));
	}

	@Test
	public void filterAndGroupNarrowTheList() throws Exception {
		// The group is added to the server data before sign-in so that it is part of the first
		// load; ids 101 and 105 later show as Pivot 1 and Valve 1.
		server.data().getJSONArray("groups").put(new JSONObject("{\"id\":2,\"title\":\"South Farm\",\"equipment\":[101,105]}"));
		openTabs();
		EditText filter = (EditText) ((ViewGroup) tabs.findViewById(R.id.filter)).getChildAt(0);
		// The mixed-case text still matches "Pump Station", which checks that the filter ignores
		// case.
		filter.setText("pUmP");
		assertEquals("[Pump Station]", titles().toString());
		// Clears the filter so the group list and the group's equipment are checked without it.
		filter.setText("");
		((ViewGroup) ((ViewGroup) ((TitleBar) tabs.findViewById(R.id.title_bar)).getChildAt(0))).getChildAt(0).performClick();
		idle();
		assertEquals(EquipmentGroupFragment.class, shown());
		assertEquals("[All Equipment, North Farm, South Farm]", titles().toString());
		tapRow("South Farm");
		assertEquals(EquipmentListFragment.class, shown());
		assertEquals("[Pivot 1, Valve 1]", titles().toString());
		// The group title is the first child of the title bar's second child, and its second child
		// holds the group's name.
		GroupTitle group = (GroupTitle) ((ViewGroup) ((ViewGroup) tabs.findViewById(R.id.title_bar)).getChildAt(1)).getChildAt(0);
		TextView name = (TextView) group.getChildAt(1);
		assertEquals("South Farm", name.getText().toString());
		assertEquals(View.VISIBLE, name.getVisibility());
	}

	@Test
	public void tappingARowOpensThatEquipmentsDashboard() throws Exception {
		openTabs();
		String[] rows = { "Drip 1", "Lateral 1", "Pivot 1", "Pump Station", "Valve 1" };
		Class<?>[] dashboards = { DripControllDashboardFragment.class, LateralDashboardFragment.class,
				PivotDashboardFragment.class, PumpStationDashboardFragment.class, GeneralIODashboardFragment.class };
		// The loop pops the back stack after each tap so that the next tapRow reads the equipment
		// list again and not the dashboard.
		for (int i = 0; i < rows.length; i++) {
			tapRow(rows[i]);
			// The row title is the failure message, so a failed check names the row whose
			// dashboard was wrong.
			assertEquals(rows[i], dashboards[i], shown());
			tabs.getSupportFragmentManager().popBackStackImmediate();
			idle();
		}
	}
}
