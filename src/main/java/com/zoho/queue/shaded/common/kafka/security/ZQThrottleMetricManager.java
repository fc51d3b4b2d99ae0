/*
 * A fixed one-second window counter per deployment, principal and topic decides whether a produce
 * request is over its rate, and each refused request is tallied by client IP in a nested map.
 * getThrottleInfo drains one deployment's tallies as JSON, so each hit is reported once. Both
 * instance methods synchronize on the single INSTANCE, so the counters and tallies change
 * together.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.common.jsonorg.JSONObject;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts produce requests per principal and topic in the current second, and the requests
 * throttled for it, per deployment, until the next auth meta fetch takes them to the queue server.
 */
public class ZQThrottleMetricManager {

    private static final ZQThrottleMetricManager INSTANCE = new ZQThrottleMetricManager();

    /**
     * Key: deployment, principal and topic. Value: the second and the requests counted in it.
     */
    private final Map<String, long[]> requestsInSecond = new HashMap<>();
    /**
     * deployment -> principal -> topic -> client IP -> throttled requests.
     */
    private final Map<String, Map<String, Map<String, Map<String, Integer>>>> throttledHits = new HashMap<>();

    public static ZQThrottleMetricManager getInstance() {
        return INSTANCE;
    }

    /**
     * True when this request takes the principal's produce requests to the topic in the current
     * second past maxProducerRate; the hit is then counted. A negative rate is no limit.
     */
    public static boolean throttleProducer(String topic, int maxProducerRate, String deployment, String principal,
            InetAddress clientAddress) {
        if (maxProducerRate < 0) {
            return false;
        }
        // clientAddress must not be null when a limit applies; it is read only after the
        // negative-rate check.
        return INSTANCE.countRequest(topic, maxProducerRate, deployment, principal, clientAddress.getHostAddress());
    }

    private synchronized boolean countRequest(String topic, int maxProducerRate, String deployment, String principal,
            String clientIP) {
        // Windows line up with whole epoch seconds, not with the first request, so a burst that
        // spans a boundary is split over two windows.
        long second = System.currentTimeMillis() / 1000;
        long[] secondAndCount = requestsInSecond.computeIfAbsent(deployment + "/" + principal + "/" + topic,
                k -> new long[2]);
        // The first request in a new second restarts the count from zero.
        if (secondAndCount[0] != second) {
            secondAndCount[0] = second;
            secondAndCount[1] = 0;
        }
        // Example: with maxProducerRate 2, the first two requests in a second reach counts 1 and 2
        // and pass, and the third reaches 3 and is throttled; a rate of 0 throttles every request.
        if (++secondAndCount[1] <= maxProducerRate) {
            return false;
        }
        throttledHits.computeIfAbsent(deployment, k -> new HashMap<>()).computeIfAbsent(principal, k -> new HashMap<>())
                .computeIfAbsent(topic, k -> new HashMap<>()).merge(clientIP, 1, Integer::sum);
        return true;
    }

    /**
     * JSON text of the deployment's throttled requests since the last call, then forgotten; null when
     * there were none.
     */
    public synchronized String getThrottleInfo(String deployment) {
        Map<String, Map<String, Map<String, Integer>>> hits = throttledHits.remove(deployment);
        if (hits == null) {
            return null;
        }
        JSONObject throttleInfo = new JSONObject();
        // Each principal becomes a top-level key whose value is its topic map, which Jackson
        // writes as nested objects.
        hits.forEach(throttleInfo::put);
        return throttleInfo.toString();
    }
}
