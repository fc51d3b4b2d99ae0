/*
 * Checks how HttpRequestUtil reports a client's address and port, both from the connection itself
 * and from load-balancer headers. The request is a dynamic proxy that answers only four methods,
 * and the helper is public and static so that SecurityFrameworkTest can wrap it.
 */
package com.zoho.queue.shaded.common.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.queue.shaded.common.util.containers.Tuple;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class HttpRequestUtilTest {

    /**
     * A request from 10.0.0.9:4000 with the given headers.
     */
    public static HttpServletRequest request(Map<String, String> headers) {
        // Every other method throws UnsupportedOperationException, so calling anything unplanned
        // fails the test at once.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRemoteAddr":
                            return "10.0.0.9";
                        case "getRemotePort":
                            return 4000;
                        case "getHeader":
                            return headers.get(args[0]);
                        case "getIntHeader":
                            // Parses the header text. An absent header gives null, and parseInt
                            // then throws NumberFormatException.
                            return Integer.parseInt(headers.get(args[0]));
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    public void remoteAddressAndPortDirectAndBehindTheLoadBalancer() {
        HttpServletRequest direct = request(Map.of());
        // getFirst is the client address and getSecond the connection address when a balancer sits
        // in between.
        Tuple<String, String> ip = HttpRequestUtil.getRemoteIPInfo(direct);
        assertEquals("10.0.0.9", ip.getFirst());
        // Without balancer headers, the second value is null.
        assertNull(ip.getSecond());
        assertEquals(Integer.valueOf(4000), HttpRequestUtil.getRemotePortInfo(direct).getFirst());

        HttpServletRequest balanced = request(Map.of("LB_SSL_REMOTE_IP", "198.51.100.7", "LB_REMOTE_PORT", "5123"));
        ip = HttpRequestUtil.getRemoteIPInfo(balanced);
        assertEquals("198.51.100.7", ip.getFirst());
        // Behind the balancer, the header value comes first and the connection address second;
        // ports keep the same order, 5123 then 4000.
        assertEquals("10.0.0.9", ip.getSecond());
        Tuple<Integer, Integer> port = HttpRequestUtil.getRemotePortInfo(balanced);
        assertEquals(Integer.valueOf(5123), port.getFirst());
        assertEquals(Integer.valueOf(4000), port.getSecond());
    }
}
