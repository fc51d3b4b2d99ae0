/*
 * Starts one QueueServer on a free port and a Broker running ZQAuthorizer with a single
 * deployment, then sends tab-separated requests through the broker. It checks the results and the
 * calls that the queue server logged in served. The tests share the server, the broker and the
 * static DEPLOYMENT_VS_AUTH_INFO map, so entries one test puts there remain for the others.
 */
package com.zoho.queue.shaded.common.kafka.security;

import static com.zoho.queue.shaded.common.kafka.security.ZQAuthorizerTest.assertReason;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.queue.shaded.common.json.JacksonLibrary;
import com.zoho.queue.shaded.common.kafka.containers.ServiceAuthorizerInfo;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ApiException;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Broker;
import stubs.QueueServer;

/**
 * One deployment under zq.config.url, unsigned requests and no zq.dc; PLAIN is the second mechanism,
 * so the second listener is the trusted one.
 */
public class ZQAuthorizerSingleDeploymentTest {

    /**
     * dev.deployment "config" names the single deployment behind zq.config.url. The tests derive
     * variants of this principal with String.replace.
     */
    private static final String PRINCIPAL = "{\"dev.deployment\":\"config\",\"zuid\":\"1001\",\"dc.name\":\"ab1\",\"dc.mode\":\"1\",\"group_id\":\"billing\"}";

    private static QueueServer queueServer;
    private static Broker broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Port 0 lets the server take a free port, which getPort then supplies to zq.config.url.
        // The data and key file paths are relative to the working directory.
        queueServer = QueueServer.start(0, new File("../conf/queue-data.json"), new File("../conf/security-privatekey.xml"));
        Properties properties = new Properties();
        // isISCSignatureEnabled is off, which the served log reflects below: the auth-details
        // fetch goes out unsigned while the private-key check is still signed.
        properties.putAll(Map.of(
                "authorizer.class.name", ZQAuthorizer.class.getName(),
                "listeners", "external://127.0.0.1:9094,internal://127.0.0.1:9093",
                "listener.security.protocol.map", "EXTERNAL:SASL_PLAINTEXT,INTERNAL:SASL_PLAINTEXT",
                "sasl.enabled.mechanisms", "OAUTHBEARER, PLAIN",
                "zq.config.url", "http://127.0.0.1:" + queueServer.getPort(),
                "zq.config.auth", "OAuth, ,Token",
                "zq.config.isISCSignatureEnabled", "false"));
        broker = new Broker(properties);
    }

    @AfterClass
    public static void stopServer() {
        queueServer.stop();
    }

    /**
     * Builds a request line of listener, API, client id, client IP, principal and resource, joined
     * by tabs, always for crm_orders_2. It returns the broker's reply, such as "[ALLOWED]" or a
     * JSON reason.
     */
    private static String fetch(String listener, String principal, String clientIP) {
        return broker.request(String.join("\t", listener, "FETCH", "c1", clientIP, principal, "TOPIC:LITERAL:crm_orders_2"));
    }

    @Test
    public void pairsMechanismsWithListenersAndSignsOnlyTheKeyCheck() {
        assertEquals("INTERNAL", KafkaServerProperties.getListenerNameToBeAllowed());
        // On the INTERNAL listener the principal is never parsed, so even "not json" passes.
        assertEquals("[ALLOWED]", fetch("INTERNAL", "not json", "10.1.2.5"));
        assertEquals("[ALLOWED]", fetch("EXTERNAL", PRINCIPAL, "10.1.2.5"));
        // Without zq.dc no origin DC check runs: a public address is let through.
        assertEquals("[ALLOWED]", fetch("EXTERNAL", PRINCIPAL, "203.0.113.5"));
        // Each served entry records method, path, parameters, signing and status. The message
        // shows the whole log when an entry is missing.
        assertTrue(queueServer.served.toString(), queueServer.served.contains("GET /verifyISCPrivateKey.zl [] signed by Kafka -> 200"));
        assertTrue(queueServer.served.toString(), queueServer.served.contains("GET /serviceAuthDetails.zl [] unsigned -> 200"));
    }

    @Test
    public void refusesUnknownDcNamesAndStaleMetadata() throws Exception {
        // A dc.name that the deployment's metadata does not know is refused as
        // INVALID_RESOURCE_TYPE.
        assertReason("INVALID_RESOURCE_TYPE", fetch("EXTERNAL", PRINCIPAL.replace("ab1", "zz9"), "10.1.2.5"));
        // Puts metadata for deployment "old" straight into the shared map, generated four refresh
        // intervals ago, so a principal naming "old" is checked against metadata already past its
        // age limit.
        ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.put("old", JacksonLibrary.MAPPER.readValue(
                "{\"responseGeneratedTime\":" + (System.currentTimeMillis() - 4 * AuthorizerUtil.AUTH_META_REFRESH_INTERVAL) + "}",
                ServiceAuthorizerInfo.class));
        assertReason("STALE_AUTH_META", fetch("EXTERNAL", PRINCIPAL.replace("\"config\"", "\"old\""), "10.1.2.5"));
        // One second past the limit is stale as well.
        ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.put("old", JacksonLibrary.MAPPER.readValue(
                "{\"responseGeneratedTime\":" + (System.currentTimeMillis() - 3 * AuthorizerUtil.AUTH_META_REFRESH_INTERVAL - 1000) + "}",
                ServiceAuthorizerInfo.class));
        // This entry replaced the earlier one for "old". At three intervals plus 1000 ms old it is
        // refused the same way, which puts the limit at three refresh intervals.
        assertReason("STALE_AUTH_META", fetch("EXTERNAL", PRINCIPAL.replace("\"config\"", "\"old\""), "10.1.2.5"));
    }

    @Test
    public void validatesDeploymentKeysAndResolvesDeploymentAndAuthType() throws Exception {
        // Three key mixes are all refused: deployments listed alongside zq.config.url, deployments
        // with nothing else, and zq.config.url with a default deployment.
        assertThrows(IllegalArgumentException.class, () -> KafkaServerPropertiesUtil.validate(
                Map.of("zq.queue.deployments", "a", "zq.default.deployment", "a", "zq.config.url", "u")));
        assertThrows(IllegalArgumentException.class, () -> KafkaServerPropertiesUtil.validate(Map.of("zq.queue.deployments", "a")));
        assertThrows(IllegalArgumentException.class, () -> KafkaServerPropertiesUtil.validate(
                Map.of("zq.config.url", "u", "zq.default.deployment", "a")));

        // With a null deployment, Token resolves to the one configured deployment, "config".
        assertEquals("config", KafkaServerProperties.validateAuthTypeAndDeployment("Token", null));
        // Every refusal comes back as an ApiException whose message carries reason OTHER_ERROR,
        // whether the deployment is named, unknown or null.
        assertReason("OTHER_ERROR", assertThrows(ApiException.class,
                () -> KafkaServerProperties.validateAuthTypeAndDeployment("OAuth", "config")).getMessage());
        assertReason("OTHER_ERROR", assertThrows(ApiException.class,
                () -> KafkaServerProperties.validateAuthTypeAndDeployment("OAuth", "eu")).getMessage());
        assertReason("OTHER_ERROR", assertThrows(ApiException.class,
                () -> KafkaServerProperties.validateAuthTypeAndDeployment("oauth", null)).getMessage());
    }
}
