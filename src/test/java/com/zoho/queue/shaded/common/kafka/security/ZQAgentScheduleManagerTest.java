/*
 * Checks that ZQAgentScheduleManager keeps running a fixed-delay task after it throws, and that a
 * one-shot scheduled task runs.
 */
package com.zoho.queue.shaded.common.kafka.security;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ZQAgentScheduleManagerTest {

    @Test
    public void aPeriodicTaskThatThrowsKeepsBeingRun() throws Exception {
        CountDownLatch runs = new CountDownLatch(3);
        ZQAgentScheduleManager.scheduleWithFixedDelay(() -> {
            runs.countDown();
            throw new IllegalStateException("fails every run");
        }, 0, 10, TimeUnit.MILLISECONDS);
        // Reaching three counts takes three runs, so the first two exceptions did not stop the
        // schedule. The task is never cancelled here.
        assertTrue(runs.await(5, TimeUnit.SECONDS));

        CountDownLatch once = new CountDownLatch(1);
        ZQAgentScheduleManager.schedule(once::countDown, 10, TimeUnit.MILLISECONDS);
        assertTrue(once.await(5, TimeUnit.SECONDS));
    }
}
