/*
 * Tests the settings tab: what its rows show, editing and saving the profile, changing the
 * password, and signing out. Results are checked against the harness's server data and the local
 * database. signInToSettings starts a LoginActivity, and signIn submits the form. settings then
 * switches to the settings tab and waits for its nine rows. titleButton clicks a title-bar slot:
 * slot 2 toggles editing and saves, and slot 0 cancels an edit or, outside editing, asks to sign
 * out. restart clears the cached Credentials singleton and relaunches MainActivity, so a test can
 * see where a cold start lands.
 */
package com.ellanex.fieldnet.android.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.LoginActivity;
import com.ellanex.fieldnet.android.app.MainActivity;
import com.ellanex.fieldnet.android.app.TabsActivity;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.SettingsDAO;
import com.ellanex.fieldnet.android.model.Credentials;
import com.ellanex.fieldnet.android.operation.Connection;
import com.ellanex.fieldnet.android.view.field.SwapField;

public class SettingsJobsTest extends Fn3Harness {

	/**
	 * settings sets this field, so titleButton acts on the activity opened last.
	 */
	private TabsActivity tabs;

	/**
	 * remember sets the Remember Me box; editSettings shows how it decides where a cold start
	 * lands.
	 */
	private static TabsActivity signIn(LoginActivity login, boolean remember) throws Exception {
		((EditText) login.findViewById(R.id.usernameField)).setText("grower@example.com");
		((EditText) login.findViewById(R.id.passwordField)).setText("Grow-2024");
		((CheckBox) login.findViewById(R.id.rememberMeField)).setChecked(remember);
		login.findViewById(R.id.loginButton).performClick();
		return follow(login, TabsActivity.class);
	}

	private ViewGroup settings(TabsActivity activity) throws Exception {
		tabs = activity;
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
		final ViewGroup rows = (ViewGroup) tabs.findViewById(R.id.settingsContainer);
		waitFor("profile", new Condition() {
			public boolean holds() {
				// Nine rows: the two headings and seven settings, as listed in viewSettings.
				return rows.getChildCount() == 9;
			}
		});
		return rows;
	}

	private ViewGroup signInToSettings() throws Exception {
		return settings(signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), true));
	}

	/**
	 * Adds a space after each TextView's text and skips any child that is not VISIBLE, so a row
	 * reads only what is on screen, such as "Remember Me On ". Callers either trim it or compare
	 * it with the trailing space.
	 */
	private static String shown(View v) {
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) {
				s += shown(((ViewGroup) v).getChildAt(i));
			}
		}
		return s;
	}

	private void titleButton(int slot) {
		ViewGroup bar = (ViewGroup) tabs.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.title_bar);
		((ViewGroup) bar.getChildAt(slot)).getChildAt(0).performClick();
		idle();
	}

	/**
	 * Returns the secondary view of the row's SwapField. Tests type into it for row 2 and click it
	 * for rows 3 and 6.
	 */
	private static View editor(ViewGroup rows, int row) {
		return ((SwapField) rows.getChildAt(row).findViewById(R.id.swapField)).getSecondaryView();
	}

	private static JSONObject user() throws Exception {
		return server.data().getJSONObject("users").getJSONObject("grower@example.com");
	}

	/**
	 * Nulls the private static INSTANCE by reflection, so the cached credentials are gone as after
	 * a process restart. It then starts MainActivity and follows it to the expected activity.
	 */
	private static Activity restart(Class<? extends Activity> expected) throws Exception {
		Field instance = Credentials.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		return follow(Robolectric.buildActivity(MainActivity.class).setup().get(), expected);
	}

	private static String message() {
		// String.valueOf turns a null message into the text "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void viewSettings() throws Exception {
		ViewGroup rows = signInToSettings();
		String[] expected = {"Account", "Username grower@example.com", "Email grower@example.com", "Remember Me On", "Change Password",
				"Notifications", "Low pressure Off", "Pivot stopped On", "Pump fault On"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], shown(rows.getChildAt(i)).trim());
		}
		assertEquals("Irrigation Monitor v2.0", ((TextView) tabs.findViewById(R.id.settingsVersion)).getText().toString());
	}

	@Test
	public void editSettings() throws Exception {
		final ViewGroup rows = signInToSettings();
		// Opens editing, sets the email, clicks the low-pressure toggle and saves. The wait holds
		// once the server profile has both changes and row 6 reads On.
		titleButton(2);
		((EditText) editor(rows, 2)).setText("night+shift@example.com");
		editor(rows, 6).performClick();
		titleButton(2);
		waitFor("saved profile", new Condition() {
			public boolean holds() throws Exception {
				JSONObject profile = user().getJSONObject("profile");
				return "night+shift@example.com".equals(profile.getString("email")) && profile.getJSONObject("alerts").getJSONObject("lowPressure").getBoolean("value")
						&& shown(rows.getChildAt(6)).equals("Low pressure On ");
			}
		});
		assertEquals("Email night+shift@example.com ", shown(rows.getChildAt(2)));
		// A second edit cancelled with slot 0 must leave the saved email on screen.
		titleButton(2);
		((EditText) editor(rows, 2)).setText("other@example.com");
		titleButton(0);
		assertEquals("Email night+shift@example.com ", shown(rows.getChildAt(2)));

		// Turning Remember Me off must send a cold start to login. The test then signs in with the
		// box unchecked, turns the setting on in settings and restarts, which must land on the
		// tabs. So the saved setting decides, not the login box.
		titleButton(2);
		editor(rows, 3).performClick();
		titleButton(2);
		assertEquals("Remember Me Off ", shown(rows.getChildAt(3)));
		LoginActivity login = (LoginActivity) restart(LoginActivity.class);
		ViewGroup again = settings(signIn(login, false));
		titleButton(2);
		editor(again, 3).performClick();
		titleButton(2);
		restart(TabsActivity.class);
	}

	@Test
	public void changePassword() throws Exception {
		ViewGroup rows = signInToSettings();
		rows.getChildAt(4).performClick();
		idle();
		// Four tries in order: an empty current password, a wrong current password, a confirmation
		// that does not match, and a valid change that contains a space. A null message means no
		// new dialog may appear; the condition checks this by comparing the latest dialog with the
		// one from before the click.
		String[][] tries = {{"", "New-2025", "New-2025"}, {"wrong", "New-2025", "New-2025"}, {"Grow-2024", "New-2025", "Other"}, {"Grow-2024", "New 2025", "New 2025"}};
		String[] messages = {null, "The current password is incorrect.", "The new password and its confirmation do not match.", "Your password has been changed."};
		for (int i = 0; i < tries.length; i++) {
			((EditText) tabs.findViewById(R.id.currentPasswordField)).setText(tries[i][0]);
			((EditText) tabs.findViewById(R.id.newPasswordField)).setText(tries[i][1]);
			((EditText) tabs.findViewById(R.id.confirmNewPasswordField)).setText(tries[i][2]);
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			tabs.findViewById(R.id.changePasswordButton).performClick();
			final String expected = messages[i];
			waitFor("message " + expected, new Condition() {
				public boolean holds() {
					return expected == null ? ShadowAlertDialog.getLatestAlertDialog() == before : expected.equals(message());
				}
			});
			// The stored password may change only on the fourth try.
			assertEquals(i < 3 ? "Grow-2024" : "New 2025", user().getString("password"));
		}
		idle();
		// After the change the form is gone and the list shows again. Requests must succeed both
		// now and after a cold start, so the saved login must hold the new password as well.
		assertNull(tabs.findViewById(R.id.changePasswordButton));
		assertTrue(tabs.findViewById(R.id.settingsContainer).isShown());
		assertTrue(Connection.get("user/profile", null, tabs).isSuccess());
		restart(TabsActivity.class);
		assertTrue(Connection.get("user/profile", null, tabs).isSuccess());
	}

	@Test
	public void signOut() throws Exception {
		signInToSettings();
		// Gives the server user a push token, so the test can check that sign-out removes it.
		user().put("push", new JSONObject().put("token", "device-1").put("deviceType", "android"));
		titleButton(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(tabs, LoginActivity.class);
		// Sign-out must also remove the local settings row.
		assertNull(DAO.getInstance().getDAO(SettingsDAO.class).readFirst(DAO.getInstance().getDatabase(tabs)));
		assertTrue(user().isNull("push"));
	}
}
