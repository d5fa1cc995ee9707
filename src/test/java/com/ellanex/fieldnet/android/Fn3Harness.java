package com.ellanex.fieldnet.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.ellanex.fieldnet.android.app.LoginActivity;
import com.ellanex.fieldnet.android.app.TabsActivity;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Credentials;
import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationQueue;

import fn3server.Fn3Server;

/**
 * Base of the job tests: one stand-in FN3 server for the run (on the port that the build reserved
 * and gave the app as fn3.host), its data reset and the app's singletons emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Fn3Harness {

	protected static Fn3Server server;
	/** Drives the activity that follow started last, to pause and resume it. */
	protected static ActivityController<? extends Activity> controller;

	public interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = Fn3Server.start(new File("stubs/fn3-server/data.json"),
					URI.create(System.getProperty("fn3.host")).getPort());
		}
		server.reset();
	}

	@After
	public void resetApp() throws Exception {
		OperationQueue.getNetworkQueue().cancelAndWait(null);
		OperationQueue.getParserQueue().cancelAndWait(null);
		OperationQueue.getBackgroundQueue().cancelAndWait(null);
		idle();
		Field database = DAO.class.getDeclaredField("database");
		database.setAccessible(true);
		if (database.get(DAO.getInstance()) != null)
			((SQLiteDatabase) database.get(DAO.getInstance())).close();
		database.set(DAO.getInstance(), null);
		set(null, Credentials.class, "INSTANCE", null);
		set(ApiStatus.getInstance(), ApiStatus.class, "hasGottenResponse", false);
		set(ApiStatus.getInstance(), ApiStatus.class, "status", 0);
	}

	private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Runs what is posted to the UI thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds, while the app's workers and the server go on. */
	protected static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.holds()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Signs the stand-in's user in through the login screen and returns the tabs that it opens. */
	protected static TabsActivity signIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.usernameField)).setText("grower@example.com");
		((EditText) login.findViewById(R.id.passwordField)).setText("Grow-2024");
		login.findViewById(R.id.loginButton).performClick();
		return follow(login, TabsActivity.class);
	}

	/** Waits until the network and parser work queued so far, and the work that it queues, is done. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 2; i++) {
			barrier(OperationQueue.getNetworkQueue());
			barrier(OperationQueue.getParserQueue());
		}
	}

	private static void barrier(OperationQueue queue) throws Exception {
		final AtomicBoolean reached = new AtomicBoolean();
		queue.addOperation(new Operation(null) {
			public void main() {
				reached.set(true);
			}
		});
		waitFor("the queued work", new Condition() {
			public boolean holds() {
				return reached.get();
			}
		});
	}

	/** Waits for the activity to start another one, starts that one as the platform would and lets its loading finish. */
	protected static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName(), new Condition() {
			public boolean holds() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(expected.getName()));
		ActivityController<T> started = Robolectric.buildActivity(expected, next[0]).setup();
		controller = started;
		settle();
		return started.get();
	}
}
