/*
 * Wraps each reported throwable in an ErrorBackgroundEvent and adds it to the background event
 * queue passed in by the caller, so errors reach whoever drains that queue.
 */
package com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals;

import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals.events.BackgroundEvent;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals.events.ErrorBackgroundEvent;

import java.util.Queue;

public class ErrorEventHandler {
    private final Queue<BackgroundEvent> backgroundEventQueue;

    public ErrorEventHandler(Queue<BackgroundEvent> backgroundEventQueue) {
        this.backgroundEventQueue = backgroundEventQueue;
    }

    public void handle(Throwable e) {
        // On a capacity-bounded queue that is full, Queue.add throws IllegalStateException.
        backgroundEventQueue.add(new ErrorBackgroundEvent(e));
    }
}
