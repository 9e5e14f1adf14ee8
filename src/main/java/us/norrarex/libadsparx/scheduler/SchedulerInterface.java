package us.norrarex.libadsparx.scheduler;

/**
 * Runs the SDK's tasks off the main thread, one at a time, since they make blocking HTTP requests.
 */
public interface SchedulerInterface {
	/**
	 * Runs the task once after the given delay.
	 * @param task the task to run
	 * @param delayMs delay in ms, 0 to run as soon as possible
	 */
	void scheduleTask(Runnable task, int delayMs);

	/**
	 * Runs the task first after initialDelayMs, then every periodMs, until shutdownPeriodicTask().
	 * A new periodic task replaces the one before it.
	 * @param task the task to run
	 * @param initialDelayMs delay in ms, 0 or more
	 * @param periodMs period in ms, more than 0
	 */
	void schedulePeriodicTask(Runnable task, int initialDelayMs, int periodMs);

	/** Stops the periodic task. */
	void shutdownPeriodicTask();

	/** Stops every task; the next getInstance() hands out a new scheduler. */
	void shutdownNow();
}
