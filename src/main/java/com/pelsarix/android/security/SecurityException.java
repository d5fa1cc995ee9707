package com.pelsarix.android.security;

/** Checked failure of hashing or signing. */
public class SecurityException extends Exception {

	public SecurityException(Throwable cause) {
		super(cause);
	}
}
