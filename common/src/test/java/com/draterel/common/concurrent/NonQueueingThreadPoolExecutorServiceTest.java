/*
 * Tests that NonQueueingThreadPoolExecutorService with one worker runs a task on the caller's
 * thread while the worker is busy instead of queueing it, and that shutdown ends the worker.
 */
package com.draterel.common.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NonQueueingThreadPoolExecutorServiceTest {

	@Test
	public void busyWorkersLeaveTasksToTheCaller() throws Exception {
		Thread[] worker = {null};
		// The factory keeps the thread it creates, so the test can join it after shutdown.
		NonQueueingThreadPoolExecutorService executor = new NonQueueingThreadPoolExecutorService(r -> worker[0] = new Thread(r, "worker"), 1);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Future<String> busy = executor.submit(() -> {
			started.countDown();
			release.await();
			return Thread.currentThread().getName();
		});
		started.await();
		String caller = Thread.currentThread().getName();
		// With the one worker blocked on release, this task runs on the calling thread.
		assertEquals(caller, executor.submit(() -> Thread.currentThread().getName()).get());
		release.countDown();
		assertEquals("worker", busy.get());

		executor.shutdown();
		assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
		worker[0].join(1000);
		// The worker thread itself has ended, not only the executor's state.
		assertFalse(worker[0].isAlive());
		assertTrue(executor.isTerminated());
	}

}
