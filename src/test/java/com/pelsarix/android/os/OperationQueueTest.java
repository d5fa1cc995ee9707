/*
 * Tests OperationQueue's shared queues under Robolectric. Work on the main queue runs on the UI
 * looper, and only once that looper is idled. The network, parser and background queues each use
 * their own non-UI thread and run operations in the order added. finish() still runs when main
 * throws, or when the operation was cancelled before it started. Destroying the queue of an
 * earlier owner activity keeps pending work and the activity handler installed by the newer owner.
 * Operations report what happened by appending to a shared event list.
 */
package com.pelsarix.android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class OperationQueueTest {

	/**
	 * Synchronized because the queue threads append while the test thread reads and clears the
	 * list.
	 */
	private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

	/**
	 * Logs the name in main and the name plus "!" in finish, so the list shows both phases of each
	 * operation. With fail set, main throws to prove that finish still follows.
	 */
	private Operation recorder(final String name, final boolean fail) {
		return new Operation(null) {
			@Override
			public void main() throws OperationException {
				events.add(name);
				if (fail) {
					throw new OperationException(new IllegalStateException(name));
				}
			}

			@Override
			public void finish() {
				events.add(name + "!");
			}
		};
	}

	/**
	 * Records which thread ran main, so the tests can compare threads across queues.
	 */
	private Operation threadRecorder() {
		return new Operation(null) {
			@Override
			public void main() {
				events.add(Thread.currentThread());
			}
		};
	}

	/**
	 * Signals that it has started, then holds its queue's thread for up to 5 seconds until the
	 * gate opens. Later operations therefore stay queued while the test works on them.
	 */
	private static Operation blocker(final CountDownLatch started, final CountDownLatch gate) {
		return new Operation(null) {
			@Override
			public void main() {
				started.countDown();
				try {
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/**
	 * Because a queue runs in order, the finish of this empty operation means everything added
	 * before it has finished. The assert fails the test if that takes more than 5 seconds.
	 */
	private static void drain(OperationQueue queue) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		queue.addOperation(new Operation(null) {
			@Override
			public void main() {
			}

			@Override
			public void finish() {
				latch.countDown();
			}
		});
		assertTrue(latch.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void mainQueuePostsToUiThread() {
		OperationQueue.getMainQueue().addOperation(threadRecorder());
		assertTrue(events.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.<Object>asList(Looper.getMainLooper().getThread()), events);
	}

	@Test
	public void workerQueuesRunOffUiThreadSeparatelyAndInOrder() throws Exception {
		OperationQueue network = OperationQueue.getNetworkQueue();
		network.addOperation(recorder("a", false));
		network.addOperation(recorder("b", false));
		drain(network);
		// Each finish comes before the next operation's main, so an operation completes fully
		// before the next one begins.
		assertEquals(Arrays.<Object>asList("a", "a!", "b", "b!"), events);
		events.clear();
		for (OperationQueue queue : Arrays.asList(network, OperationQueue.getParserQueue(), OperationQueue.getBackgroundQueue())) {
			queue.addOperation(threadRecorder());
			drain(queue);
		}
		Set<Object> threads = new HashSet<Object>(events);
		// The set removes duplicates, so three entries mean three distinct threads, one per queue.
		assertEquals(3, threads.size());
		assertFalse(threads.contains(Looper.getMainLooper().getThread()));
	}

	@Test
	public void finishRunsAfterThrowAndForOperationCancelledBeforeRun() throws Exception {
		OperationQueue parser = OperationQueue.getParserQueue();
		CountDownLatch gate = new CountDownLatch(1);
		// The blocker keeps the parser thread busy, so cancel() below is called while "cancelled"
		// is still waiting to run.
		parser.addOperation(blocker(new CountDownLatch(1), gate));
		parser.addOperation(recorder("thrown", true));
		Operation cancelled = recorder("cancelled", false);
		parser.addOperation(cancelled);
		cancelled.cancel();
		parser.addOperation(recorder("next", false));
		gate.countDown();
		drain(parser);
		// The cancelled operation only logs its finish marker, because its main was skipped.
		assertEquals(Arrays.<Object>asList("thrown", "thrown!", "cancelled!", "next", "next!"), events);
	}

	@Test
	public void destroyQueueFromFormerOwnerKeepsPendingWorkAndHandler() throws Exception {
		Activity login = new Activity();
		Activity tabs = new Activity();
		OperationQueue network = OperationQueue.getNetworkQueue();
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		OperationQueue.createQueue(login, null);
		network.addOperation(blocker(started, gate));
		network.addOperation(recorder("login work", false));
		// Waiting for the blocker to start ensures "login work" is still pending when the owner
		// changes.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		OperationQueue.createQueue(tabs, new OperationQueue.ActivityIndicatorHandler() {
			@Override
			public void startNetworkActivity() {
				events.add("start");
			}

			@Override
			public void stopNetworkActivity() {
				events.add("stop");
			}
		});
		OperationQueue.destroyQueue(login);
		gate.countDown();
		drain(network);
		OperationQueue.destroyQueue(tabs);
		// The copy takes a snapshot of the list. The check covers only the first four events: the
		// handler's start, the pending work, then stop.
		assertEquals(Arrays.<Object>asList("start", "login work", "login work!", "stop"), new ArrayList<Object>(events).subList(0, 4));
	}
}
