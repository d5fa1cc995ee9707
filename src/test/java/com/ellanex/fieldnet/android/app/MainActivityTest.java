/*
 * Checks that, with no saved credentials, MainActivity opens LoginActivity, and that its username
 * and password fields exist.
 */
package com.ellanex.fieldnet.android.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.ellanex.fieldnet.android.Fn3Harness;
import com.ellanex.fieldnet.android.R;

public class MainActivityTest extends Fn3Harness {

	@Test
	public void startWithoutCredentialsOpensLogin() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = follow(main, LoginActivity.class);
		assertNotNull(login.findViewById(R.id.usernameField));
		assertNotNull(login.findViewById(R.id.passwordField));
	}
}
