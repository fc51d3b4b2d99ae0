/*
 * Builds thread factories that number their threads and set the daemon flag.
 */
package com.zoho.queue.shaded.common.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {

	/**
	 * Threads are named after the pool: "name-1", "name-2" and so on.
	 */
	public static ThreadFactory getThreadPoolFactory(String name, boolean daemon) {
		// Each factory has its own counter, so two pools given the same name both start at "-1".
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(daemon);
			return thread;
		};
	}
}
