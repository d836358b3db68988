/*
 * Runs tasks on a fixed set of worker threads, each of which holds at most one task in its own
 * one-element array; that array also serves as the monitor guarding it. execute hands a task to
 * the first worker whose slot is empty. On shutdown a shared flag is set and every worker is
 * woken; a worker leaves once its slot is empty and clears its entry in runnables.
 */
package com.draterel.common.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Alternative to ThreadPoolExecutor -- in contrast to TPE the NQTPE
 * doesn't use any data structures for queuing submitted tasks. Instead the submitting thread offers the task to
 * each worker in turn. If no worker accepts the task its rejection handler is called which
 * by default calls run() thus executing task synchronously in the submitting thread.
 *
 */
public class NonQueueingThreadPoolExecutorService extends AbstractExecutorService {
	
	/**
	 * Shared by all workers and read inside each worker's wait loop.
	 */
	private AtomicBoolean shutdown=new AtomicBoolean();
	private NonQueueingRunnable[] runnables;
	
	private class NonQueueingRunnable implements Runnable {
		/**
		 * Index of this worker's entry in runnables, cleared when the worker exits.
		 */
		private int idx;

		public NonQueueingRunnable(int idx) {
			this.idx=idx;
		}
		
		/**
		 * The slot stays filled while its task runs and is emptied only afterwards, so offer
		 * rejects a busy worker and isTerminated counts it as active.
		 */
		Runnable[] toRun={null};

		@Override
		public void run() {
			try {
				while (true) {
					synchronized (toRun) {
						// The flag is checked only while the slot is empty, so a task already
						// offered still runs before the worker exits.
						while (toRun[0]==null) {
							if (shutdown.get()) {
								toRun.notifyAll();
								return;
							}
							try {
								toRun.wait();
							} catch (InterruptedException e) {
								// An interrupt is logged and the wait resumes; it does not stop
								// the worker.
								handleInterruptedException(e);
							}
						}
					}
					
					try {
						// The task runs outside the lock, so offer and isTerminated on this worker
						// do not block on a running task.
						toRun[0].run();
					} catch (Exception e) {
						// Only Exceptions are caught; an Error ends the worker, and the finally
						// block still clears its entry.
						handleException(toRun[0], e);
					}
					
					synchronized (toRun) {
						toRun[0]=null;
					}
				}
			} finally {
				runnables[idx]=null;
			}
		}

		boolean offer(Runnable command) {
			synchronized (toRun) {
				if (toRun[0]==null) {
					toRun[0]=command;
					toRun.notifyAll();
					return true;
				}
				return false;
			}
		}

		void shutdown() {
			synchronized (toRun) {
				toRun.notifyAll();
			}			
		}

		/**
		 * Waits once on the slot's monitor until a notify arrives or the limit passes, then
		 * reports whether the slot is empty; a timeout of 0 waits with no limit.
		 */
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			synchronized (toRun) {
				if (toRun[0]!=null) {
					if (timeout==0) {
						toRun.wait();
					} else {
						toRun.wait(unit.toMillis(timeout));
					}
					return toRun[0]==null;
				}
				return true;
			}
		}
	}

	public NonQueueingThreadPoolExecutorService(ThreadFactory threadFactory, int size) {
		runnables=new NonQueueingRunnable[size];
		for (int i=0; i<runnables.length; ++i) {
			runnables[i]=new NonQueueingRunnable(i);
			Thread thread = threadFactory.newThread(runnables[i]);
			// When the factory returns no thread, the slot is set to null and every loop over
			// runnables skips it.
			if (thread==null) {
				runnables[i]=null;
			} else {
				thread.start();
			}
		}
	}

	@Override
	public void shutdown() {
		shutdown.set(true);
		for (NonQueueingRunnable nqr : runnables) {
			if (nqr!=null) {
				nqr.shutdown();
			}
		}
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown();
		// Nothing is ever queued, so there is no list of pending tasks to return, and running
		// tasks are not interrupted.
		return Collections.emptyList();
	}

	@Override
	public boolean isShutdown() {
		return shutdown.get();
	}

	@Override
	public boolean isTerminated() {
		// Returns true only after shutdown and when no remaining worker holds a task; an idle
		// worker that has not exited yet counts as done.
		for (NonQueueingRunnable nqr: runnables) {
			// Workers clear their slot when they exit
			if (nqr==null) {
				continue;
			}
			synchronized (nqr.toRun) {
				if (nqr.toRun[0]!=null) {
					return false;
				}
			}
		}
		return shutdown.get();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// All workers share the one timeout. Each waits at least 1 ms, since 0 waits with no limit.
		long start = System.currentTimeMillis();
		for (NonQueueingRunnable nqr: runnables) {
			// With a 100 ms timeout and 30 ms already used, the next worker gets 70 ms; once the
			// budget is spent, each later worker still gets 1 ms.
			long left = timeout==0 ? 0 : Math.max(1, unit.toMillis(timeout)-(System.currentTimeMillis()-start));
			if (nqr!=null && !nqr.awaitTermination(left, TimeUnit.MILLISECONDS)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void execute(Runnable command) {
		// Workers are tried in array order, so lower indices take tasks first.
		for (NonQueueingRunnable nqr: runnables) {
			if (nqr!=null && nqr.offer(command)) {
				return;
			}
		}
		onRejectedExecution(command);	
	}

	protected void handleException(Runnable task, Exception e) {
		LOGGER.log(Level.SEVERE, "Exception in task "+task+": "+e, e);
	}
	
	protected void onRejectedExecution(Runnable command) {
		// The task runs synchronously in the caller, so its exceptions reach whoever called
		// execute.
		command.run();
	}
	
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(NonQueueingThreadPoolExecutorService.class.getName());

	protected void handleInterruptedException(InterruptedException e) {
		LOGGER.log(Level.SEVERE, "Interrupted exception: "+e, e);		
	}		

}
