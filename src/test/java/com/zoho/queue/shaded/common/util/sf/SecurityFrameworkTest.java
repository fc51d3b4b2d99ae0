/*
 * Registers a rules file under ROOT, then checks which requests SecurityFrameworkFactory says need
 * a signature and how SecurityFrameworkProvider reads the calling service from a signature
 * parameter or Authorization header. Test requests wrap HttpRequestUtilTest's proxy in a second
 * proxy that adds a URI and a parameter value.
 */
package com.zoho.queue.shaded.common.util.sf;

import static com.zoho.queue.shaded.common.util.sf.SecurityFrameworkFactory.ZOHOQUEUE_SECURITY_SERVICE_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.queue.shaded.common.util.http.HttpRequestUtilTest;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityFrameworkTest {

    @BeforeClass
    public static void loadRules() throws Exception {
        File rules = File.createTempFile("rules", ".xml");
        rules.deleteOnExit();
        // The rules declare /meta.zl with an internal GET allowed only to the service-name
        // constant and a public POST open to all, plus a private key.
        Files.writeString(rules.toPath(), "<security service=\"" + ZOHOQUEUE_SECURITY_SERVICE_NAME + "\">"
                + "<url path=\"/meta.zl\"><action method=\"GET\" internal=\"true\" services=\"" + ZOHOQUEUE_SECURITY_SERVICE_NAME + "\"/>"
                + "<action method=\"POST\" internal=\"false\" services=\"all\"/></url>"
                + "<private-key>k1</private-key></security>");
        SecurityFilterProperties properties = new SecurityFilterProperties();
        RuleSetParser.initSecurityRules(properties, rules);
        // Registered once for the whole class, before any test reads the rules.
        SecurityFilterProperties.FILTER_INSTANCES.put("ROOT", properties);
    }

    @Test
    public void theServiceNamePicksTheProviderThatSigns() throws Exception {
        // With the shipped service name, the factory's instance is FWSecurityFrameworkProvider.
        assertEquals(FWSecurityFrameworkProvider.class, SecurityFrameworkFactory.INSTANCE.getClass());
        // Only the internal GET on /meta.zl needs signing. The public POST, a PUT with no rule and
        // a path with no rule do not.
        assertTrue(SecurityFrameworkFactory.needISCSignature(URI.create("http://q.local/meta.zl"), "GET"));
        assertFalse(SecurityFrameworkFactory.needISCSignature(URI.create("http://q.local/meta.zl"), "POST"));
        assertFalse(SecurityFrameworkFactory.needISCSignature(URI.create("http://q.local/meta.zl"), "PUT"));
        assertFalse(SecurityFrameworkFactory.needISCSignature(URI.create("http://q.local/other.zl"), "GET"));
    }

    private static HttpServletRequest request(String uri, String parameter, String authorization) {
        // Authorization is set only when given; otherwise the empty map makes getHeader return
        // null.
        HttpServletRequest headers = HttpRequestUtilTest.request(authorization == null ? Map.of() : Map.of("Authorization", authorization));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI":
                            return uri;
                        case "getParameter":
                            return parameter;
                        default:
                            // Address, port and header calls go to the inner proxy; getParameter
                            // returns the same value whatever name is asked for.
                            return method.invoke(headers, args);
                    }
                });
    }

    @Test
    public void theServiceIsReadFromTheSignatureParameterOrHeader() {
        // The service is the text before the first "-" of the parameter, so "logs-1-ab" gives
        // logs.
        assertEquals("logs", SecurityFrameworkProvider.getServiceFromISCSignature(request("/a.zl", "logs-1-ab", null)));
        // An empty parameter falls back to the Authorization header, taking the service after the
        // SystemAuth scheme.
        assertEquals("assets", SecurityFrameworkProvider.getServiceFromISCSignature(request("/a.zl", "", "SystemAuth assets-1-ab")));
        // A Basic header with no parameter yields no service.
        assertNull(SecurityFrameworkProvider.getServiceFromISCSignature(request("/a.zl", null, "Basic xyz")));
        // On ordinary paths, a dotted prefix such as "us." is kept.
        assertEquals("us.logs", SecurityFrameworkProvider.getServiceFromISCSignature(request("/a.zl", "us.logs-1-ab", null)));
        // On /dcmigration/ paths and on /revertDCMigrationRedirect.zl, the part before the dot is
        // dropped, so "us.logs" gives logs.
        assertEquals("logs", SecurityFrameworkProvider.getServiceFromISCSignature(request("/dcmigration/x", "us.logs-1-ab", null)));
        assertEquals("logs", SecurityFrameworkProvider.getServiceFromISCSignature(
                request("/revertDCMigrationRedirect.zl", "us.logs-1-ab", null)));
    }
}
