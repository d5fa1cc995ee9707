/*
 * Signs in, opens the help tab and checks its list, its text filter and its title-bar button. rows
 * flattens the list into one string: it builds each adapter row fresh and puts a bar before it.
 * texts gathers the text of every TextView in a row, depth first, so the assertions can compare
 * plain substrings.
 */
package com.ellanex.fieldnet.android.app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.TabsActivity;

public class HelpJobsTest extends Fn3Harness {

	private static String rows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s += "|" + texts(list.getAdapter().getView(i, null, list));
		}
		return s;
	}

	private static String texts(View v) {
		String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void help() throws Exception {
		TabsActivity tabs = signIn();
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("help");
		final View help = tabs.getSupportFragmentManager().findFragmentByTag("help").getView();
		final ListView list = (ListView) help.findViewById(android.R.id.list);
		// The checks below need the list filled, so the test waits until a Valve row is present.
		waitFor("GPIO types", new Condition() {
			public boolean holds() {
				return rows(list).contains("|Valve");
			}
		});
		String all = rows(list);
		for (String row : new String[] {"|Menu|", "|View the full website|", "|Map|", "|Equipment|", "|Pump station|"}) {
			assertTrue(row, all.contains(row));
		}
		((EditText) ((ViewGroup) help.findViewById(R.id.filter)).getChildAt(0)).setText("valv");
		assertEquals("|Equipment|Valve", rows(list));
		((ViewGroup) ((ViewGroup) help.findViewById(R.id.title_bar)).getChildAt(2)).getChildAt(0).performClick();
		Intent site = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://app.irrigation.example", site.getDataString());
	}
}
