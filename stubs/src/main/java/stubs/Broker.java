// Stand-in for the Kafka broker's part in loading an authorizer, and no more: it reads a
// server.properties file, creates the class named by authorizer.class.name, configures and starts it
// with the endpoints of "listeners" and "listener.security.protocol.map", waits on the returned
// futures, then reads requests from stdin, one a line, tab-separated:
//   listener  API key name  client id  client IP  principal name  action...
// each action as RESOURCE_TYPE:PATTERN_TYPE:name, and prints the results of authorize, or the
// exception's class and message.
package stubs;

import com.zoho.queue.shaded.org.apache.kafka.common.ClusterResource;
import com.zoho.queue.shaded.org.apache.kafka.common.Endpoint;
import com.zoho.queue.shaded.org.apache.kafka.common.acl.AclOperation;
import com.zoho.queue.shaded.org.apache.kafka.common.protocol.ApiKeys;
import com.zoho.queue.shaded.org.apache.kafka.common.resource.PatternType;
import com.zoho.queue.shaded.org.apache.kafka.common.resource.ResourcePattern;
import com.zoho.queue.shaded.org.apache.kafka.common.resource.ResourceType;
import com.zoho.queue.shaded.org.apache.kafka.common.security.auth.KafkaPrincipal;
import com.zoho.queue.shaded.org.apache.kafka.common.security.auth.SecurityProtocol;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Action;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Authorizer;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizerServerInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionStage;

public class Broker {

    private final Authorizer authorizer;
    private final Map<String, SecurityProtocol> listenerVsProtocol = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Broker <server.properties>");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        Broker broker = new Broker(properties);
        System.out.println("Authorizer started; reading requests from stdin");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println(broker.request(line));
            }
        }
        broker.authorizer.close();
    }

    public Broker(Properties properties) throws Exception {
        Map<String, Object> originals = new HashMap<>();
        properties.stringPropertyNames().forEach(key -> originals.put(key, properties.getProperty(key).trim()));
        for (String entry : properties.getProperty("listener.security.protocol.map", "").split(",")) {
            String[] nameAndProtocol = entry.trim().split(":");
            if (nameAndProtocol.length == 2) {
                listenerVsProtocol.put(nameAndProtocol[0].toUpperCase(), SecurityProtocol.forName(nameAndProtocol[1]));
            }
        }
        List<Endpoint> endpoints = new ArrayList<>();
        for (String listener : properties.getProperty("listeners", "").split(",")) {
            // NAME://host:port
            String[] parts = listener.trim().split("://|:(?=\\d+$)");
            String name = parts[0].toUpperCase();
            endpoints.add(new Endpoint(name, listenerVsProtocol.computeIfAbsent(name, SecurityProtocol::forName),
                    parts[1], Integer.parseInt(parts[2])));
        }
        int brokerId = Integer.parseInt(properties.getProperty("broker.id", properties.getProperty("node.id", "0")).trim());

        authorizer = (Authorizer) Class.forName(properties.getProperty("authorizer.class.name").trim())
                .getDeclaredConstructor().newInstance();
        authorizer.configure(originals);
        Map<Endpoint, ? extends CompletionStage<Void>> started = authorizer.start(new AuthorizerServerInfo() {
            public ClusterResource clusterResource() {
                // The cluster id is always this fixed text, whereas a Kafka broker reports the
                // cluster's real id.
                return new ClusterResource("stand-in-cluster");
            }

            public int brokerId() {
                return brokerId;
            }

            public Collection<Endpoint> endpoints() {
                return endpoints;
            }

            public Endpoint interBrokerEndpoint() {
                // The first entry of "listeners" is used as the inter-broker endpoint, whereas a
                // Kafka broker chooses it from inter.broker.listener.name.
                return endpoints.get(0);
            }

            public Collection<String> earlyStartListeners() {
                // No listener is treated as early-start here, whereas a Kafka broker reads them
                // from early.start.listeners.
                return List.of();
            }
        });
        for (CompletionStage<Void> future : started.values()) {
            future.toCompletableFuture().get();
        }
    }

    /**
     * One request line in, its results (or the exception) out.
     */
    public String request(String line) {
        String[] fields = line.split("\t");
        try {
            String listener = fields[0].toUpperCase();
            ApiKeys apiKey = ApiKeys.valueOf(fields[1]);
            InetAddress clientAddress = InetAddress.getByName(fields[3]);
            KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, fields[4]);
            List<Action> actions = new ArrayList<>();
            for (int i = 5; i < fields.length; i++) {
                String[] action = fields[i].split(":", 3);
                // PRODUCE maps to WRITE and every other API to READ, with count 1 and logging on
                // both outcomes. A Kafka broker instead sets operation, count and logging per
                // request.
                actions.add(new Action(apiKey == ApiKeys.PRODUCE ? AclOperation.WRITE : AclOperation.READ,
                        new ResourcePattern(ResourceType.valueOf(action[0]), action[2], PatternType.valueOf(action[1])),
                        1, true, true));
            }
            AuthorizableRequestContext context = new AuthorizableRequestContext() {
                public String listenerName() {
                    return listener;
                }

                public SecurityProtocol securityProtocol() {
                    return listenerVsProtocol.getOrDefault(listener, SecurityProtocol.PLAINTEXT);
                }

                public KafkaPrincipal principal() {
                    return principal;
                }

                public InetAddress clientAddress() {
                    return clientAddress;
                }

                public int requestType() {
                    return apiKey.id;
                }

                public int requestVersion() {
                    // This is always the API's latest version, whereas a Kafka broker reports the
                    // version the client sent.
                    return apiKey.latestVersion();
                }

                public String clientId() {
                    return fields[2];
                }

                public int correlationId() {
                    // This is always 0, whereas a Kafka broker passes the request header's
                    // correlation id.
                    return 0;
                }
            };
            return String.valueOf(authorizer.authorize(context, actions));
        } catch (Exception e) {
            return e.getClass().getName() + ": " + e.getMessage();
        }
    }
}
