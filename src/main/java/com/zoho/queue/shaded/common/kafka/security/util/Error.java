/*
 * Reasons for refusing an action, each tagged with the kind of client call it applies to. Every
 * reason is raised as the same exception class, so a reason is recognised only through
 * compareWith, which reads the exception's message as JSON and checks the name stored under
 * Constants.REASON.
 */
package com.zoho.queue.shaded.common.kafka.security.util;

import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.kafka.security.Constants;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ApiException;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ClusterAuthorizationException;

/**
 * Reasons an action is refused. The queue server names them by ordinal, so constants are only ever
 * added at the end.
 */
public enum Error {
    INVALID_RESOURCE_TYPE(Type.COMMON),
    STALE_AUTH_META(Type.COMMON),
    WILDCARD_USAGE(Type.COMMON),
    OTHER_ERROR(Type.COMMON),
    SEAL_RECORD_EXPIRED(Type.CONSUMER),
    REMOTE_DC_SPECIFIC_TOPIC_USAGE(Type.PRODUCER),
    OFFSET_COMMIT_DISABLED(Type.CONSUMER),
    THROTTLED(Type.PRODUCER),
    NO_PERMISSION(Type.COMMON),
    WRONG_DC_MODE_USAGE(Type.COMMON),
    NON_ACTIVE_TOPIC_USAGE(Type.PRODUCER),
    SWITCH_DETECTED(Type.COMMON),
    SWITCH_ALREADY_TRIGGERED(Type.COMMON),
    SWITCH_FAILED(Type.COMMON),
    CONSUMER_RUNNING_IN_REMOTE_DC(Type.CONSUMER),
    REMOTE_DC_ACCESS(Type.COMMON);

    /**
     * The calls an error can arise on.
     */
    public enum Type {
        PRODUCER, CONSUMER, COMMON
    }

    private final Type type;

    Error(Type type) {
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public ApiException createException(String message) {
        // Every constant gives the same exception class, so callers can tell reasons apart only by
        // the message.
        return new ClusterAuthorizationException(message);
    }

    /**
     * True when the exception's message is JSON naming this error under "reason".
     */
    public boolean compareWith(ApiException exception) {
        try {
            // A null, non-JSON or reason-less message gives false: parse failures are caught
            // below, and optString gives "" for a missing key, which matches no name.
            return name().equals(new JSONObject(exception.getMessage()).optString(Constants.REASON));
        } catch (Exception e) {
            return false;
        }
    }
}
