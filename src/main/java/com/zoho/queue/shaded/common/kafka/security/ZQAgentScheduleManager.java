/*
 * Runs one-shot and fixed-delay tasks on a single-thread pool that is created once, at class load,
 * and shared by every caller in the JVM. Each task is wrapped by safeRun, so an exception is
 * logged instead of escaping. Because the pool has one thread, tasks run one at a time, and a slow
 * task delays every other scheduled task.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.common.thread.AppScheduledThreadPoolExecutor;
import com.zoho.queue.shaded.common.util.thread.ThreadUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-threaded scheduler that runs tasks and logs any exception they throw.
 */
public class ZQAgentScheduleManager {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ZQAgentScheduleManager.class);

    private static final int POOL_SIZE = 1;
    private static final String POOL_NAME = "ZQ";
    private static final ScheduledThreadPoolExecutor EXECUTOR = new AppScheduledThreadPoolExecutor(POOL_NAME,
            POOL_SIZE, ThreadUtil.getThreadPoolFactory(POOL_NAME, true));

    public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        // safeRun swallows the exception, so the returned future completes normally even when the
        // task itself failed.
        return EXECUTOR.schedule(() -> safeRun(runnable), delay, timeUnit);
    }
    
    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command,
            long initialDelay,
            long delay,
            TimeUnit unit) {
        // The wrapping matters for repeating tasks: an exception that escaped one run would cancel
        // every later run. Because safeRun catches it, the task keeps its schedule.
        return schedule0(() -> safeRun(command), initialDelay, delay, unit);
    }

    private static ScheduledFuture<?> schedule0(Runnable command,
            long initialDelay,
            long delay,
            TimeUnit unit) {
        return EXECUTOR.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }


    /**
     * Only Exception is caught. Errors still propagate and, for a repeating task, stop its later
     * runs.
     */
    private static void safeRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            LOGGER.error("Exception caught while executing scheduler. Runnable Info - " + runnable, e);
        }
    }
}
