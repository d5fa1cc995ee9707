package com.pelsarix.android.os;

import android.app.Activity;

/** A unit of work for an OperationQueue: the queue runs main() unless cancelled, then always finish(). */
public abstract class Operation {

	private final Activity context;
	private volatile boolean cancelled;

	public Operation(Activity context) {
		this.context = context;
	}

	public Activity getContext() {
		return context;
	}

	public abstract void main() throws OperationException;

	public void finish() {
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	protected void yield() {
		Thread.yield();
	}
}
