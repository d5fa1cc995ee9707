/*
 * Pins sha1 and sign to known digests. sha1 gives the lowercase hex SHA-1 of a string, and
 * sign(message, key) gives the lowercase hex HMAC-SHA1.
 */
package com.pelsarix.android.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecurityUtilsTest {

	@Test
	public void sha1MatchesFips180Vector() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SecurityUtils.sha1("abc"));
	}

	@Test
	public void signMatchesRfc2202Vector() throws Exception {
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", SecurityUtils.sign("what do ya want for nothing?", "Jefe"));
	}
}
