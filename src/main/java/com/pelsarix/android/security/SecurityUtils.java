/*
 * Hashes or HMAC-signs UTF-8 text with SHA-1 and returns lowercase hex, wrapping provider failures
 * in the package's checked exception.
 */
package com.pelsarix.android.security;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Lowercase hex SHA-1 and HMAC-SHA1 of UTF-8 text. */
public class SecurityUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String sha1(String plain) throws SecurityException {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(plain.getBytes(UTF8)));
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	public static String sign(String data, String key) throws SecurityException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
			return hex(mac.doFinal(data.getBytes(UTF8)));
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	private static String hex(byte[] bytes) {
		// The capacity is exact: a 20-byte SHA-1 digest gives 40 characters.
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two digits, high nibble first. The & 15 masks drop sign extension,
			// so byte -81 (0xAF) yields 'a' then 'f'.
			builder.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return builder.toString();
	}
}
