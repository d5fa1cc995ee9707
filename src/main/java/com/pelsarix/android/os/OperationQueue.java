/*
 * Runs operations one at a time, in the order they were added, on four singleton queues that are
 * created lazily by index. Index 0 posts each operation to the UI thread's looper, and each other
 * queue feeds its own daemon worker thread that loops forever. An operation stays in the list
 * until run() has finished it, so cancelAll() also reaches the one that is running. The done
 * counter lets cancelAndWait() block until every operation listed at cancel time has ended.
 */
package com.pelsarix.android.os;

import java.util.LinkedList;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Serial FIFO queues: main (posted to the UI thread), network, parser and background (one worker thread each). */
public class OperationQueue {

	public static interface ActivityIndicatorHandler {

		void startNetworkActivity();

		void stopNetworkActivity();
	}

	private static final String[] NAMES = { "main", "network", "parser", "background" };
	private static final OperationQueue[] QUEUES = new OperationQueue[NAMES.length];
	private static Activity owner;
	private static volatile ActivityIndicatorHandler indicatorHandler;

	private final boolean network;
	private final Handler handler;
	// Holds the pending operations, the running one included, until each is done.
	private final LinkedList<Operation> operations = new LinkedList<Operation>();
	/**
	 * Counts the operations finished since the queue was created; it only grows, and only under
	 * the queue's lock.
	 */
	private long done;

	private OperationQueue(int index) {
		network = index == 1;
		if (index == 0) {
			handler = new Handler(Looper.getMainLooper());
		} else {
			handler = null;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					loop();
				}
			}, "OperationQueue-" + NAMES[index]);
			thread.setDaemon(true);
			thread.start();
		}
	}

	private static synchronized OperationQueue queue(int index) {
		if (QUEUES[index] == null) {
			QUEUES[index] = new OperationQueue(index);
		}
		return QUEUES[index];
	}

	public static synchronized void createQueue(Activity activity, ActivityIndicatorHandler activityIndicatorHandler) {
		owner = activity;
		indicatorHandler = activityIndicatorHandler;
		for (int i = 0; i < NAMES.length; i++) {
			queue(i);
		}
	}

	public static synchronized void destroyQueue(Activity activity) {
		if (activity != owner) {
			return;
		}
		owner = null;
		indicatorHandler = null;
		for (int i = 0; i < NAMES.length; i++) {
			queue(i).cancelAll();
		}
	}

	public static OperationQueue getMainQueue() {
		return queue(0);
	}

	public static OperationQueue getNetworkQueue() {
		return queue(1);
	}

	public static OperationQueue getParserQueue() {
		return queue(2);
	}

	public static OperationQueue getBackgroundQueue() {
		return queue(3);
	}

	public void addOperation(final Operation operation) {
		synchronized (this) {
			operations.add(operation);
			notifyAll();
		}
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					OperationQueue.this.run(operation);
				}
			});
		}
	}

	/** Cancels the running and queued operations and blocks until they are finished. */
	public void cancelAndWait(Activity activity) {
		// Example: with done at 5 and three operations listed, the target is 8. It is reached once
		// those three, the running one included, have each passed through run().
		long target = cancelAll();
		synchronized (this) {
			while (done < target) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private synchronized long cancelAll() {
		for (Operation operation : operations) {
			operation.cancel();
		}
		return done + operations.size();
	}

	private void loop() {
		while (true) {
			Operation operation;
			synchronized (this) {
				// An interrupt is swallowed, so the worker never exits. The operation is only
				// peeked here; run() removes it after finish().
				while (operations.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// keep waiting
					}
				}
				operation = operations.getFirst();
			}
			run(operation);
		}
	}

	private void run(Operation operation) {
		// The handler is read once, so start and stop go to the same object even if destroyQueue()
		// clears the field in between.
		ActivityIndicatorHandler indicator = network ? indicatorHandler : null;
		if (indicator != null) {
			indicator.startNetworkActivity();
		}
		try {
			try {
				if (!operation.isCancelled()) {
					operation.main();
				}
			} finally {
				// finish() runs even when main() throws or was skipped because of a cancel. An
				// exception from either one is logged, not rethrown.
				operation.finish();
			}
		} catch (Exception e) {
			Log.e("OperationQueue", "operation failed", e);
		}
		if (indicator != null) {
			indicator.stopNetworkActivity();
		}
		synchronized (this) {
			operations.remove(operation);
			done++;
			notifyAll();
		}
	}
}
