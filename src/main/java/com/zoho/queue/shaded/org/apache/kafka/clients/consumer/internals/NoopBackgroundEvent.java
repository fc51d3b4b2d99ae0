/*
 * A no-op background event that only holds a text message.
 */
package com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals;

import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.internals.events.BackgroundEvent;

/**
 * Background event of type NOOP that only carries a message.
 */
public class NoopBackgroundEvent extends BackgroundEvent {

    public final String message;

    public NoopBackgroundEvent(final String message) {
        super(EventType.NOOP);
        this.message = message;
    }

    @Override
    public String toString() {
        // Class.toString yields "class " plus the full class name, followed by an underscore and
        // the message.
        return this.getClass() + "_" + message;
    }
}
