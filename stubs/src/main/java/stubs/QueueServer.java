// Stand-in for the queue server that the authorizer asks for its auth metadata. One deployment an
// instance, its state read from a JSON data file and kept in memory:
//   the ServiceAuthorizerInfo fields (version, subnetVsDCName, principalVsProducerInfo,
//   principalVsGroupIDVsTopicVsConsumerInfo, topicVsSealMsgExpiry, validDCNames), plus
//   "agentErrorSimulationInfo" (an AgentErrorSimulationInfo) and "groupsConsumedInOtherDC" (group ids).
// It checks every "Authorization: SystemAuth <signature>" against the ISC private key of the rules
// file it is given, and prints each request it served.
package stubs;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.queue.shaded.com.fasterxml.jackson.databind.JsonNode;
import com.zoho.queue.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.queue.shaded.com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueueServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final ObjectNode state;
    /** One line for each request served, as printed. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    /** The throttleInfo parameter of the last metadata request that had one. */
    public volatile String throttleInfo;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: QueueServer <port> <data.json> <security-privatekey.xml>");
            System.exit(2);
        }
        QueueServer queueServer = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Queue server stand-in listening on http://127.0.0.1:" + queueServer.getPort());
    }

    public static QueueServer start(int port, File dataFile, File privateKeyFile) throws Exception {
        RuleSetParser.initSecurityRules(new SecurityFilterProperties(), privateKeyFile);
        return new QueueServer(port, (ObjectNode) MAPPER.readTree(dataFile));
    }

    private QueueServer(int port, ObjectNode state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public ObjectNode getState() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String signer = getSigner(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> params = getParams(exchange.getRequestURI().getRawQuery());
        String line = exchange.getRequestMethod() + " " + path + " " + params.keySet()
                + (signer == null ? " unsigned" : " signed by " + signer);
        String body;
        synchronized (state) {
            if ("".equals(signer)) {
                body = null;
            } else if (path.equals("/serviceAuthDetails.zl")) {
                if (params.containsKey("throttleInfo")) {
                    throttleInfo = params.get("throttleInfo");
                    line += " throttleInfo=" + throttleInfo;
                }
                body = authInfo().toString();
            } else if (path.equals("/serviceSwitch.zl")) {
                body = doSwitch(params).toString();
            } else if (path.equals("/verifyISCPrivateKey.zl")) {
                body = signer == null ? null : "ISC signature of " + signer + " verified";
            } else if (path.equals("/getAgentErrorSimulationInfo.zl")) {
                body = state.path("agentErrorSimulationInfo").toString();
            } else if (path.equals("/addAgentErrorTrackerInfo.zl")) {
                state.withArray("agentErrorTrackerInfo").addObject()
                        .put("zuid", params.get("zuid")).put("errorId", params.get("errorId"));
                body = "{\"ErrorCode\":0}";
            } else {
                body = "";
            }
        }
        int status = body == null ? 401 : body.isEmpty() ? 404 : 200;
        line += " -> " + status;
        served.add(line);
        System.out.println(line);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Null for an unsigned request, "" for a signature that does not verify, else the signing service.
     */
    private static String getSigner(String authorization) {
        if (authorization == null) {
            return null;
        }
        String[] parts = authorization.replaceFirst("^SystemAuth ", "").split("-");
        try {
            String expected = SecurityUtil.sign(parts[0], Long.parseLong(parts[1]));
            return expected.equals(authorization.substring("SystemAuth ".length())) ? parts[0] : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> getParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private ObjectNode authInfo() {
        ObjectNode authInfo = state.deepCopy();
        authInfo.remove(List.of("agentErrorSimulationInfo", "groupsConsumedInOtherDC", "agentErrorTrackerInfo"));
        authInfo.put("responseGeneratedTime", System.currentTimeMillis());
        return authInfo;
    }

    /**
     * A producer switch moves the topic's lastWriteDC to the caller's DC and its active index on; a
     * consumer switch moves the lastWriteDC of each topic of the group. A switch to the DC that is
     * already the last write DC is a duplicate.
     */
    private ObjectNode doSwitch(Map<String, String> params) {
        ObjectNode response = MAPPER.createObjectNode();
        String zuid = params.get("zuid");
        String dcName = params.get("dcName");
        boolean isConsumer = "CONSUMER".equals(params.get("component"));
        JsonNode infos;
        if (isConsumer) {
            infos = state.path("principalVsGroupIDVsTopicVsConsumerInfo").path(zuid).path(params.get("groupName"));
        } else {
            String topic = params.getOrDefault("topicName", "");
            String topicWithoutIndex = topic.substring(0, Math.max(0, topic.lastIndexOf('_')));
            JsonNode info = state.path("principalVsProducerInfo").path(zuid).path(topicWithoutIndex);
            infos = info.isObject() ? MAPPER.createObjectNode().set(topicWithoutIndex, info) : info;
        }
        if (!infos.isObject() || infos.isEmpty()) {
            return response.put("ErrorCode", 1).put("Message", "No such topic or group for " + zuid);
        }
        for (JsonNode groupId : state.path("groupsConsumedInOtherDC")) {
            if (isConsumer && groupId.asText().equals(params.get("groupName"))) {
                response.put("ErrorCode", 1).putObject("switch_metadata").put("consumer_alive", true);
                return response;
            }
        }
        boolean duplicate = true;
        for (JsonNode info : infos) {
            if (!dcName.equals(info.path("lastWriteDC").asText())) {
                duplicate = false;
                ((ObjectNode) info).put("lastWriteDC", dcName);
                if (!isConsumer) {
                    ((ObjectNode) info).put("activeTopicIndex", info.path("activeTopicIndex").asInt() + 1);
                }
            }
        }
        response.put("ErrorCode", 0).put("payload", authInfo().toString());
        response.putObject("switch_metadata").put("duplicate_switch", duplicate);
        return response;
    }
}
