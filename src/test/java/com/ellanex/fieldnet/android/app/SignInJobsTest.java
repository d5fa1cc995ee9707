/*
 * Runs sign-in scenarios end to end under Robolectric against the harness's server, whose JSON
 * data each test edits before acting. typeAndSend() starts from MainActivity, which must open
 * LoginActivity, then fills in and submits the form. follow() then proves which activity comes
 * next, and waitForDialog() catches alerts. restartProcess() clears the static state that survives
 * between simulated starts.
 */
package com.ellanex.fieldnet.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.app.alerts.AlertListFragment;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Credentials;

/** Jobs: start, sign in, update prompt, session expiry and tab restore, against the stand-in server. */
public class SignInJobsTest extends Fn3Harness {

	/**
	 * Public and static so that other job tests sign in the same way. Its follow() call asserts
	 * that the start lands on the login screen, so it fails when remembered credentials skip that
	 * screen.
	 */
	public static LoginActivity typeAndSend(String user, String password, boolean remember) throws Exception {
		LoginActivity login = follow(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameField)).setText(user);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		((CheckBox) login.findViewById(R.id.rememberMeField)).setChecked(remember);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	static AlertDialog waitForDialog() throws Exception {
		waitFor("a dialog", new Condition() {
			public boolean holds() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Progress dialogs are skipped, so only an alert satisfies the wait. A dialog that
				// was dismissed does not count.
				return d != null && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Forgets what the process knew: the credentials read at start and the API status. */
	private static void restartProcess() throws Exception {
		// Only the credentials singleton and the response flag are cleared. The harness's reset
		// after each test also zeroes the status and closes the database; here the database and
		// preferences are kept.
		Field field = Credentials.class.getDeclaredField("INSTANCE");
		field.setAccessible(true);
		field.set(null, null);
		field = ApiStatus.class.getDeclaredField("hasGottenResponse");
		field.setAccessible(true);
		field.set(ApiStatus.getInstance(), false);
	}

	@Test
	public void onlyRememberedCredentialsSkipLoginAtNextStartAfterAServerCheck() throws Exception {
		// The first sign-in does not remember the user, so the second typeAndSend() call's own
		// follow() proves that the next start still shows the login screen.
		follow(typeAndSend("grower@example.com", "Grow-2024", false), TabsActivity.class);
		restartProcess();
		follow(typeAndSend("grower@example.com", "Grow-2024", true), TabsActivity.class);
		restartProcess();
		// After a remembered sign-in, the start goes straight to the tabs. The response flag,
		// cleared just before, shows that the server was asked first.
		follow(Robolectric.buildActivity(MainActivity.class).setup().get(), TabsActivity.class);
		assertTrue(ApiStatus.getInstance().hasGottenResponse());
	}

	@Test
	public void blankFieldsSendNothingAndWrongPasswordShowsServerMessage() throws Exception {
		// The password is blanks only. After idling, no dialog has appeared and no response has
		// arrived, so nothing was sent.
		LoginActivity login = typeAndSend("grower@example.com", "  ", false);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ApiStatus.getInstance().hasGottenResponse());
		((EditText) login.findViewById(R.id.passwordField)).setText("wrong");
		login.findViewById(R.id.loginButton).performClick();
		AlertDialog alert = waitForDialog();
		assertEquals(login.getString(R.string.sign_on_failed), shadowOf(alert).getTitle().toString());
		assertEquals("Invalid username or password", shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signInWithoutANetworkSaysItCannotSignOn() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the outcome is the unable-to-sign-on message and no next
		// activity.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LoginActivity login = typeAndSend("grower@example.com", "Grow-2024", false);
		assertEquals(login.getString(R.string.unable_to_sign_on), shadowOf(waitForDialog()).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aFailingAlertListLeavesTheUserSignedInAndLoadsTheRest() throws Exception {
		// Removing the alerts key from the server's data still leaves the user in the tabs after
		// settle(), with nothing new started and stored configuration present.
		server.data().remove("alerts");
		TabsActivity tabs = signIn();
		settle();
		assertNull(shadowOf(tabs).getNextStartedActivity());
		SQLiteDatabase db = DAO.getInstance().getDatabase(tabs);
		assertFalse(DAO.getInstance().getDAO(ConfigurationDAO.class).read(db).isEmpty());
	}

	@Test
	public void optionalUpdateOffersUpdateNowAndLaterAndSignsIn() throws Exception {
		// Client status 1 brings a prompt with update-now and update-later buttons. The tabs still
		// open without either button being pressed.
		server.data().getJSONObject("status").put("clientStatus", 1);
		LoginActivity login = typeAndSend("grower@example.com", "Grow-2024", false);
		AlertDialog prompt = waitForDialog();
		assertEquals(login.getString(R.string.update_now), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(login.getString(R.string.update_later), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		follow(login, TabsActivity.class);
	}

	@Test
	public void unsupportedVersionStopsSignInAtThePrompt() throws Exception {
		// Client status 2 brings an update prompt with no later button. The wait for the first
		// shown dialog to close stands for the end of sign-in, and after it no activity has been
		// started.
		server.data().getJSONObject("status").put("clientStatus", 2);
		LoginActivity login = typeAndSend("grower@example.com", "Grow-2024", false);
		AlertDialog prompt = waitForDialog();
		assertEquals(login.getString(R.string.update_available), shadowOf(prompt).getTitle().toString());
		assertFalse(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		waitFor("sign-in to end", new Condition() {
			public boolean holds() {
				return !((Dialog) ShadowDialog.getShownDialogs().get(0)).isShowing();
			}
		});
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void passwordChangedOnServerLeadsToLoginWithNotAuthenticatedAlert() throws Exception {
		TabsActivity tabs = follow(typeAndSend("grower@example.com", "Grow-2024", false), TabsActivity.class);
		server.data().getJSONObject("users").getJSONObject("grower@example.com").put("password", "Changed-1");
		// The password is changed on the server, then the refresh timer's broadcast is fired. The
		// tabs must then start the login screen, which shows the not-authenticated message.
		tabs.sendBroadcast(new Intent(TabsActivity.REFRESH_TIMER_FIRE));
		LoginActivity login = follow(tabs, LoginActivity.class);
		assertEquals(login.getString(R.string.authentication_error_message), shadowOf(waitForDialog()).getMessage().toString());
	}

	@Test
	public void recreatedTabsComeBackToTheSelectedTab() throws Exception {
		TabsActivity tabs = follow(typeAndSend("grower@example.com", "Grow-2024", false), TabsActivity.class);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("alerts");
		Bundle state = new Bundle();
		// Saving through Instrumentation runs the activity's own state saving. A new TabsActivity
		// set up from that bundle must show the alerts fragment again.
		new Instrumentation().callActivityOnSaveInstanceState(tabs, state);
		TabsActivity again = Robolectric.buildActivity(TabsActivity.class).setup(state).get();
		assertEquals(AlertListFragment.class, again.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass());
	}
}
