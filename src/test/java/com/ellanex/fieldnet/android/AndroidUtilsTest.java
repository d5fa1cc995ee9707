/*
 * Robolectric tests for two things: opening the login screen on an authentication error raised
 * from a worker thread, and the preference keys behind the visited flags.
 */
package com.ellanex.fieldnet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ellanex.fieldnet.android.app.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

	@Test
	public void authenticationErrorsOnWorkerThreadsOpenOneLoginScreen() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				AndroidUtils.getInstance().showLoginPage(true, activity);
				AndroidUtils.getInstance().showLoginPage(true, activity);
			}
		});
		worker.start();
		// join() ensures both calls have returned. The assertion that follows shows they only
		// posted work to the main looper.
		worker.join();
		// nothing happens until the main thread runs
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Running the main looper delivers the posted work. The checks after it show that the two
		// requests produced exactly one start of LoginActivity, carrying the error flag, and
		// finished the calling activity.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(LoginActivity.SHOW_AUTHENTICATION_ERROR, false));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void visitedFlagsReadBackWhatTheScreensSave() {
		Context context = RuntimeEnvironment.getApplication();
		AndroidUtils utils = AndroidUtils.getInstance();
		utils.savePreferences(context, "MAP_VISIT", true);
		utils.savePreferences(context, "DRIP_VISIT", true);
		assertTrue(utils.hasMapVisited(context));
		assertTrue(utils.hasDripVisited(context));
		// END_GUNS has not been written yet at this point, so its flag reads false. Each reader
		// uses exactly the key this test saves for it.
		assertFalse(utils.hasEndGunsVisited(context));
		utils.savePreferences(context, "END_GUNS", true);
		assertTrue(utils.hasEndGunsVisited(context));
	}
}
