/*
 * Loads the shared server.properties into a Broker running ZQAuthorizer and points the "local" and
 * "csez" deployment URLs at two QueueServer instances on free ports. Each test sends tab-separated
 * request lines and checks either "[ALLOWED]"/"[DENIED]" or a JSON reason, sometimes also the
 * queue server's JSON state or served log. The broker, throttle counts and server state are shared
 * and mutated (switches, removed entries, edited fields), so each test must hold whatever ran
 * before it. assertReason is reused by the single-deployment test.
 */
package com.zoho.queue.shaded.common.kafka.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.queue.shaded.com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Broker;
import stubs.QueueServer;

/**
 * ZQAuthorizer as the broker stand-in loads it from server.properties, with two deployments on
 * queue-server stand-ins: "local" (throttling and origin DC validation on) and "csez".
 */
public class ZQAuthorizerTest {

    /**
     * Base principal: deployment "local", DC ab1, mode "1", group billing. with() swaps one field
     * at a time.
     */
    private static final String PRINCIPAL = "{\"dev.deployment\":\"local\",\"zuid\":\"1001\",\"dc.name\":\"ab1\",\"dc.mode\":\"1\",\"group_id\":\"billing\"}";

    private static QueueServer local;
    private static QueueServer csez;
    private static Broker broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Both servers read the same data and key files; they differ only in which deployment URL
        // points at them.
        File data = new File("../conf/queue-data.json");
        File key = new File("../conf/security-privatekey.xml");
        local = QueueServer.start(0, data, key);
        csez = QueueServer.start(0, data, key);
        Properties properties = new Properties();
        // The file supplies the authorizer and every other setting. The two URLs are overwritten
        // after loading so that they match the ports just taken.
        properties.load(new FileReader("../conf/server.properties"));
        properties.setProperty("zq.local.url", "http://127.0.0.1:" + local.getPort());
        properties.setProperty("zq.csez.url", "http://127.0.0.1:" + csez.getPort());
        broker = new Broker(properties);
    }

    @AfterClass
    public static void stopServers() {
        local.stop();
        csez.stop();
    }

    /**
     * The client IP is fixed at 10.1.2.5. Each action is a RESOURCE:PATTERN:name triple, and
     * several actions are joined by tabs at the end of the line.
     */
    static String request(String listener, String api, String clientId, String principal, String... actions) {
        return broker.request(String.join("\t", listener, api, clientId, "10.1.2.5", principal, String.join("\t", actions)));
    }

    static String produce(String principal, String topic) {
        return request("EXTERNAL", "PRODUCE", "c1", principal, "TOPIC:LITERAL:" + topic);
    }

    /**
     * Rewrites only the first "key":"value" pair with that key. For example, with("dc.mode", "3")
     * turns "dc.mode":"1" into "dc.mode":"3".
     */
    static String with(String key, String value) {
        return PRINCIPAL.replaceFirst("\"" + key + "\":\"[^\"]*\"", "\"" + key + "\":\"" + value + "\"");
    }

    /**
     * Looks for the reason field inside the JSON reply, and uses the whole reply as the failure
     * message.
     */
    static void assertReason(String reason, String result) {
        assertTrue(result, result.contains("\"reason\":\"" + reason + "\""));
    }

    @Test
    public void authorizesProduceFetchAndSwitchAgainstTheQueueServer() {
        assertEquals("[ALLOWED]", produce(PRINCIPAL, "crm_orders_2"));
        assertEquals("[ALLOWED]", produce(PRINCIPAL, "orders_0"));
        String stale = produce(PRINCIPAL, "crm_orders_1");
        // Producing to an older suffix of the family is refused, and the reply names the suffix
        // that is active now.
        assertReason("NON_ACTIVE_TOPIC_USAGE", stale);
        assertTrue(stale, stale.contains("\"active_topic\":\"crm_orders_2\""));
        // Fetching the same older topic is still allowed; the active-topic refusal is shown only
        // for produce.
        assertEquals("[ALLOWED]", request("EXTERNAL", "FETCH", "c1", PRINCIPAL, "TOPIC:LITERAL:crm_orders_1"));
        assertReason("INVALID_RESOURCE_TYPE", produce(with("dev.deployment", "nowhere"), "crm_orders_2"));

        // crm_payments was last written in cd2: a produce from ab1 switches it over.
        String switched = produce(PRINCIPAL, "crm_payments_0");
        // The switch moves the family to suffix 1 and records ab1 as lastWriteDC in the queue
        // server's state, after which producing to crm_payments_1 passes.
        assertReason("SWITCH_DETECTED", switched);
        assertTrue(switched, switched.contains("\"active_topic\":\"crm_payments_1\""));
        assertEquals("ab1", local.getState().at("/principalVsProducerInfo/1001/crm_payments/lastWriteDC").asText());
        assertEquals("[ALLOWED]", produce(PRINCIPAL, "crm_payments_1"));

        // With signing enabled in this configuration, both the key check and the auth-details
        // fetch are signed.
        assertTrue(local.served.toString(), local.served.contains("GET /verifyISCPrivateKey.zl [] signed by Kafka -> 200"));
        assertTrue(local.served.toString(), local.served.contains("GET /serviceAuthDetails.zl [] signed by Kafka -> 200"));
    }

    /**
     * Polls up to 100 times, 100 ms apart, about ten seconds, then asserts once more so that a
     * timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * served only grows, so callers take a count first and then wait for it to rise.
     */
    static long served(QueueServer server, String path) {
        return server.served.stream().filter(line -> line.contains(path)).count();
    }

    @Test
    public void refusesWhatTheTopicGroupAndClusterRulesDoNotAllow() {
        String fetch = "FETCH";
        // A PREFIXED pattern is refused even for a topic the principal may otherwise fetch.
        assertReason("WILDCARD_USAGE", request("EXTERNAL", fetch, "c1", PRINCIPAL, "TOPIC:PREFIXED:crm_orders_2"));
        // Mode "3" may not fetch crm_orders_2, although below it may produce to the ab1
        // DC-specific topic.
        assertReason("WRONG_DC_MODE_USAGE", request("EXTERNAL", fetch, "c1", with("dc.mode", "3"), "TOPIC:LITERAL:crm_orders_2"));
        assertReason("NO_PERMISSION", request("EXTERNAL", fetch, "c1", PRINCIPAL, "TOPIC:LITERAL:crm_unknown_0"));
        assertReason("NO_PERMISSION", produce(PRINCIPAL, "crm_unknown_0"));
        // An older suffix that is neither unknown nor active fails on its expired seal record,
        // even for a fetch.
        assertReason("SEAL_RECORD_EXPIRED", request("EXTERNAL", fetch, "c1", PRINCIPAL, "TOPIC:LITERAL:crm_orders_0"));
        // A DC-specific topic is produced to only in its own DC, where its mode "2" takes any mode.
        assertReason("REMOTE_DC_SPECIFIC_TOPIC_USAGE", produce(PRINCIPAL, "pay_cd2_events_0"));
        assertEquals("[ALLOWED]", produce(with("dc.mode", "3"), "pay_ab1_events_0"));
        // Offset commits are refused for group audit and allowed for billing, the group named in
        // the principal.
        assertReason("OFFSET_COMMIT_DISABLED", request("EXTERNAL", "OFFSET_COMMIT", "c1", with("group_id", "audit"), "GROUP:LITERAL:audit"));
        assertEquals("[ALLOWED]", request("EXTERNAL", "OFFSET_COMMIT", "c1", PRINCIPAL, "GROUP:LITERAL:billing"));
        // Topic deletion gets a bare [DENIED] with no JSON reason.
        assertEquals("[DENIED]", request("EXTERNAL", "DELETE_TOPICS", "c1", PRINCIPAL, "TOPIC:LITERAL:crm_orders_2"));
        assertEquals("[ALLOWED]", request("EXTERNAL", "OFFSET_FOR_LEADER_EPOCH", "c1", PRINCIPAL, "CLUSTER:LITERAL:kafka-cluster"));
        // CLUSTER actions are decided per API: OFFSET_FOR_LEADER_EPOCH passes, while CREATE_TOPICS
        // is refused.
        assertReason("INVALID_RESOURCE_TYPE", request("EXTERNAL", "CREATE_TOPICS", "c1", PRINCIPAL, "CLUSTER:LITERAL:kafka-cluster"));
        // The PLAIN listener and METADATA requests pass without a principal check.
        assertEquals("[ALLOWED]", request("INTERNAL", "PRODUCE", "c1", "not json", "TOPIC:LITERAL:x"));
        assertEquals("[ALLOWED]", request("EXTERNAL", "METADATA", "c1", "not json", "TOPIC:LITERAL:x"));
        // On EXTERNAL, a principal that is not JSON fails the request itself: the reply is
        // exception text, not a result list.
        assertTrue(request("EXTERNAL", fetch, "c1", "not json", "TOPIC:LITERAL:x").startsWith("java.lang.RuntimeException"));
    }

    @Test
    public void switchOutcomesFollowTheQueueServersAnswer() {
        assertReason("CONSUMER_RUNNING_IN_REMOTE_DC", request("EXTERNAL", "JOIN_GROUP", "c1", PRINCIPAL, "GROUP:LITERAL:reports"));
        // A heartbeat for ledger triggers a switch, which the queue server records as lastWriteDC
        // ab1; the next heartbeat then passes.
        assertReason("SWITCH_DETECTED", request("EXTERNAL", "HEARTBEAT", "c1", PRINCIPAL, "GROUP:LITERAL:ledger"));
        assertEquals("ab1", local.getState().at("/principalVsGroupIDVsTopicVsConsumerInfo/1001/ledger/crm_orders/lastWriteDC").asText());
        assertEquals("[ALLOWED]", request("EXTERNAL", "HEARTBEAT", "c1", PRINCIPAL, "GROUP:LITERAL:ledger"));
        // Another broker switched archive already: the queue server calls this one a duplicate.
        ((ObjectNode) local.getState()
                .at("/principalVsGroupIDVsTopicVsConsumerInfo/1001/archive/crm_orders")).put("lastWriteDC", "ab1");
        // The state is edited directly in the server's JSON tree before the request, so the server
        // sees the switch as already done.
        assertReason("SWITCH_ALREADY_TRIGGERED", request("EXTERNAL", "SYNC_GROUP", "c1", PRINCIPAL, "GROUP:LITERAL:archive"));
        // The queue server no longer knows crm_refunds, so its switch fails.
        local.getState().with("principalVsProducerInfo").with("1001").remove("crm_refunds");
        String failed = produce(PRINCIPAL, "crm_refunds_0");
        assertReason("SWITCH_FAILED", failed);
        // When the switch fails, active_topic carries the bare family name with no suffix.
        assertTrue(failed, failed.contains("\"active_topic\":\"crm_refunds\""));
    }

    @Test
    public void throttlesAProducerPastItsRateAndReportsItOnTheNextFetch() throws Exception {
        String result = "";
        // Loops instead of sending a fixed number, so the test does not depend on the configured
        // rate or on produces from earlier tests.
        for (int i = 0; i < 50 && !result.contains("THROTTLED"); i++) {
            result = produce(PRINCIPAL, "crm_orders_2");
        }
        assertReason("THROTTLED", result);
        AuthorizerConsoleOps.getMetaFromServer();
        // throttleInfo holds the last throttle report the server received, nested by zuid, then
        // topic, then client IP.
        assertTrue(local.throttleInfo, local.throttleInfo.contains("{\"1001\":{\"crm_orders_2\":{\"10.1.2.5\":"));
        Thread.sleep(1000);
    }

    @Test
    public void originDcValidatorRefusesOtherDcsAndPublicAddresses() {
        // With origin DC validation on, a principal from cd2 is refused on this ab1 broker.
        assertReason("REMOTE_DC_ACCESS", request("EXTERNAL", "FETCH", "c1", with("dc.name", "cd2"), "TOPIC:LITERAL:crm_orders_2"));
        // "%s" fills the client IP slot through String.format, so one line serves several
        // addresses.
        String line = String.join("\t", "EXTERNAL", "FETCH", "c1", "%s", PRINCIPAL, "TOPIC:LITERAL:crm_orders_2");
        assertReason("REMOTE_DC_ACCESS", broker.request(String.format(line, "203.0.113.5")));
        // A private address of the other DC's subnet is only logged.
        assertEquals("[ALLOWED]", broker.request(String.format(line, "10.9.9.5")));
    }

    @Test
    public void notifyHandlersFetchAgainOnTheAdminClientsCall() throws Exception {
        // Takes the count first, because earlier tests have already caused fetches.
        long metaFetches = served(local, "/serviceAuthDetails.zl");
        // The special client id, with "-" as the principal, sends the request to
        // AuthMetaNotifyHandler. The reply text is checked now, and the fresh fetch is awaited
        // after it.
        String result = request("EXTERNAL", "DESCRIBE_LOG_DIRS", "SERVICE_AUTH_ADMIN_CLIENT", "-", "CLUSTER:LITERAL:kafka-cluster");
        assertTrue(result, result.contains("Generated by AuthMetaNotifyHandler"));
        await(() -> served(local, "/serviceAuthDetails.zl") > metaFetches);

        // Waits for csez's first simulation fetch so that the baseline below does not depend on
        // timing.
        await(() -> served(csez, "/getAgentErrorSimulationInfo.zl") > 0);
        long simFetches = served(csez, "/getAgentErrorSimulationInfo.zl");
        result = request("EXTERNAL", "DESCRIBE_LOG_DIRS", "AGENT_ERROR_SIMULATION_ADMIN_CLIENT", "-", "CLUSTER:LITERAL:kafka-cluster");
        assertTrue(result, result.contains("Generated by AgentErrorSimulationNotifyHandler"));
        await(() -> served(csez, "/getAgentErrorSimulationInfo.zl") > simFetches);
    }

    @Test
    public void errorSimulationFailsTheCsezPrincipalsCallsOfItsType() throws Exception {
        String simulated = "{\"dev.deployment\":\"csez\",\"zuid\":\"2002\",\"dc.name\":\"ab1\",\"dc.mode\":\"1\"}";
        // For zuid 2002 in csez, the simulated error makes produce fail with THROTTLED. await
        // retries until the simulation info has been loaded.
        await(() -> produce(simulated, "crm_orders_2").contains("THROTTLED"));
        // The queue server recorded the simulated error for zuid 2002 under errorId "7".
        assertTrue(csez.getState().path("agentErrorTrackerInfo").toString().contains("{\"zuid\":\"2002\",\"errorId\":\"7\"}"));
        // THROTTLED is a producer error: a fetch goes on to the rules, where 2002 has no permission.
        assertReason("NO_PERMISSION", request("EXTERNAL", "FETCH", "c1", simulated, "TOPIC:LITERAL:crm_orders_2"));
    }
}
