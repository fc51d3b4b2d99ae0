/*
 * Marker type adding nothing to Kafka's AuthenticateCallbackHandler contract.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public interface LogsAuthCallbackHandler extends AuthenticateCallbackHandler {
}
