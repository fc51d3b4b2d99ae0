/*
 * Scheduled thread pool whose toString puts its name before the executor's standard status text,
 * such as pool size and task counts.
 */
package com.zoho.queue.shaded.common.thread;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A named scheduled pool.
 */
public class AppScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private final String name;

	public AppScheduledThreadPoolExecutor(String name, int corePoolSize, ThreadFactory threadFactory) {
		super(corePoolSize, threadFactory);
		this.name = name;
	}

	@Override
	public String toString() {
		return name + super.toString();
	}
}
