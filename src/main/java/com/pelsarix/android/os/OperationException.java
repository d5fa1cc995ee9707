package com.pelsarix.android.os;

/** Checked failure of an Operation's main(); the queue logs it. */
public class OperationException extends Exception {

	public OperationException(Throwable cause) {
		super(cause);
	}
}
