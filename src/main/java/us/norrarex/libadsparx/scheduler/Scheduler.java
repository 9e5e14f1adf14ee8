/*
 * Hands out one lazily created Scheduler through a synchronized getInstance. Each instance has its
 * own single-thread executor, so its tasks run one after another off the caller's thread. At most
 * one periodic task is kept, because scheduling another cancels the previous one first.
 * shutdownNow clears the shared instance, so the next getInstance builds a fresh executor, and
 * tasks given to a shut-down one are dropped without error.
 */
package us.norrarex.libadsparx.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide scheduler on one background thread.
 */
public class Scheduler implements SchedulerInterface {

	private static Scheduler mInstance = null;

	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> mPeriodicTask = null;

	private Scheduler() {
	}

	public static synchronized Scheduler getInstance() {
		if (mInstance == null) {
			mInstance = new Scheduler();
		}
		return mInstance;
	}

	public void scheduleTask(Runnable task, int delayMs) {
		if (!mExecutor.isShutdown()) {
			mExecutor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void schedulePeriodicTask(Runnable task, int initialDelayMs, int periodMs) {
		shutdownPeriodicTask();
		if (!mExecutor.isShutdown()) {
			mPeriodicTask = mExecutor.scheduleAtFixedRate(task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void shutdownPeriodicTask() {
		if (mPeriodicTask != null) {
			// cancel(false) lets a run that is already in progress finish.
			mPeriodicTask.cancel(false);
			mPeriodicTask = null;
		}
	}

	public void shutdownNow() {
		synchronized (Scheduler.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
		mExecutor.shutdownNow();
	}
}
