/*
 * Checks that ErrorEventHandler.handle puts exactly one ERROR event on the queue it was given, and
 * that the event carries the very exception instance that was handled.
 */
package com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals.events.BackgroundEvent;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals.events.ErrorBackgroundEvent;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;

import org.junit.Test;

public class ErrorEventHandlerTest {

    @Test
    public void anErrorBecomesAnErrorEventOnTheQueue() throws Exception {
        Queue<BackgroundEvent> queue = new LinkedList<>();
        RuntimeException error = new RuntimeException("fetch failed");
        new ErrorEventHandler(queue).handle(error);
        ErrorBackgroundEvent event = (ErrorBackgroundEvent) queue.remove();
        assertEquals(BackgroundEvent.EventType.ERROR, event.type);
        // The event's exception is read through reflection. assertSame then requires that same
        // object, not an equal one.
        Field exception = ErrorBackgroundEvent.class.getDeclaredField("exception");
        exception.setAccessible(true);
        assertSame(error, exception.get(event));
        assertEquals(0, queue.size());
    }
}
