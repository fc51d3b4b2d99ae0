/*
 * Exercises a Kafka cluster by hand through the shaded admin, producer and consumer clients. main
 * runs four admin steps against port 9092: it lists the brokers, lists the topics, creates one
 * topic and lists the topics again. Each admin step builds its own client from a fresh property
 * map and closes it when the step ends, so the steps share no connection state. sendData and
 * consumeData are separate entry points that write five records to a topic and read partition 0
 * back, using the plaintext and OAuth-bearer property sets.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.org.apache.kafka.clients.admin.AdminClient;
import com.zoho.queue.shaded.org.apache.kafka.clients.admin.CreateTopicsResult;
import com.zoho.queue.shaded.org.apache.kafka.clients.admin.NewTopic;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecords;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.KafkaProducer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.common.KafkaFuture;
import com.zoho.queue.shaded.org.apache.kafka.common.Node;
import com.zoho.queue.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.queue.shaded.org.apache.kafka.common.serialization.StringDeserializer;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityTest {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(SecurityTest.class.getName());

	private static final PrintStream OUT = System.out;

	public static void main(String[] args) throws Exception {
        // The port is appended to this name before the create, so the topic created is
        // "afterbrokerrestart-topic-2-9092".
        String topicName = "afterbrokerrestart-topic-2";
        listBrokers(getBasicProp(9092));
        describeTopicsOptions(null, getBasicProp(9092));
        // The topic gets one partition. If the create fails, for example because the topic already
        // exists, createTopic logs the failure and main still runs the final listing.
        createTopic(topicName + "-" + 9092, 1, getBasicProp(9092));
        describeTopicsOptions(null, getBasicProp(9092));
    }

    /**
     * The cluster is described twice, and each call sends its own request. Each get() blocks until
     * the broker answers, so a broker that can't be reached surfaces as an exception thrown out of
     * main rather than as an empty result.
     */
    private static void listBrokers(Map<String, Object> properties) throws Exception {
        try (AdminClient adminClient = getAdminClient(properties)) {
            Node controller = adminClient.describeCluster().controller().get();

            Collection<Node> nodes = adminClient.describeCluster().nodes().get();
            // All Broker infos.
            for (Node node : nodes) {
            }
        }
    }

    /**
     * A null topicName lets every listed topic through the filter, while a non-null one keeps only
     * the exact match; for example, "a" against the topics {a, b} keeps only a.
     */
    private static void describeTopicsOptions(String topicName,
            Map<String, Object> properties) throws Exception {
        outPrint("Describe topic Request init");
        try (AdminClient adminClient = getAdminClient(properties)) {
            // listTopics() with no options leaves out Kafka's internal topics.
            Set<String> topics = adminClient.listTopics().names().get();
            for (String topic : topics) {
                if (!Objects.isNull(topicName) && !topicName.equals(topic)) {
                    continue;
                }
                outPrint("------->" + topic + " available");
                outPrint(topic);
            }
        }
        outPrint("Describe topic Request Completed");
    }

    /**
     * The replication factor is fixed at 1, so a single broker is enough for the create to
     * succeed.
     */
    public static void createTopic(String topic, int numPartitions, Map<String, Object> properties)
            throws Exception{
        try(AdminClient adminClient = getAdminClient(properties)) {
            short numReplica = 1;
            NewTopic newTopic = new NewTopic(topic, numPartitions, numReplica);
            CreateTopicsResult createTopicsResult = adminClient.createTopics(Collections.singleton(newTopic));
            // The result map is keyed by topic name, and get() waits for the broker to confirm.
            // The success log below therefore runs only after the topic actually exists.
            createTopicsResult.values().get(topic).get();

            LOGGER.log(Level.INFO, "Topic {0} with {1} partitions with {2} replication created.", 
            new Object[]{topic, numPartitions, numReplica});
        } catch (Exception e) {
            // The exception is logged, not rethrown, so main carries on with the next step after a
            // failed create.
            LOGGER.log(Level.WARNING, "Exception while creating topic " + topic, e);
        }
    }
    
    

    /**
     * This uses the plaintext 9092 properties plus string serializers. All five records
     * ("message0" to "message4") share the key "a", so the default partitioner hashes them to one
     * partition and keeps them in order.
     */
    public static void sendData(String topic) {
        Map<String, Object> prop = getBasicProp(9092);
        prop.put("key.serializer", "com.zoho.queue.shaded.org.apache.kafka.common.serialization.StringSerializer");
        prop.put("value.serializer", "com.zoho.queue.shaded.org.apache.kafka.common.serialization.StringSerializer");
        KafkaProducer<String, String> producer = new KafkaProducer<>(prop);
        outPrint(topic);
        for(int i = 0; i < 5; i++) {
            producer.send(new ProducerRecord<String, String>(topic,"a", "message" + i));
        }
        // send() only queues records. flush() waits until all five have been acknowledged or have
        // failed before the client is closed.
        producer.flush();
        producer.close();
        outPrint("Data producing completed for topic " + topic);
    }

    public static void consumeData(String topicName){
        outPrint("DataConsuming begining");
        // The OAuth-bearer property set is used here; the group id is needed because commitSync
        // stores offsets under that group.
        Map<String, Object> consumerProp = getBasicPropOAuth();
        consumerProp.put("key.deserializer", StringDeserializer.class.getName());
        consumerProp.put("value.deserializer", StringDeserializer.class.getName());
        consumerProp.put("group.id", "Iot.telemetry");
        // read_committed makes poll return only records from committed transactions, along with
        // non-transactional records.
        consumerProp.put("isolation.level", "read_committed");
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProp);
        try {
            // assign() takes partition 0 directly, with no group rebalance, so other members of
            // the group don't change what this consumer reads.
            consumer.assign(Collections.singleton(new TopicPartition(topicName, 0)));
            // The seek is applied on the next poll. Each run therefore rereads from the earliest
            // offset, whatever the group has committed.
            consumer.seekToBeginning(Collections.singleton(new TopicPartition(topicName, 0)));
            // poll waits at most 500 ms and may return no records, in which case lastOffset stays
            // 0.
            ConsumerRecords<String, String> records = consumer.poll(500);
            long lastOffset = 0;
            for(ConsumerRecord<String, String> record : records) {
                lastOffset = record.offset();
            }
            // This commits, for the group, the position reached by the poll, which is the offset
            // after the last record returned.
            consumer.commitSync();
        } finally {
            // Closing leaves the group and releases the consumer's sockets and threads.
            consumer.close();
        }
        outPrint("DataConsuming completed");
    }




    private static AdminClient getAdminClient(Map<String, Object> prop) throws Exception {

        // Each call creates a new client that the caller must close; every caller in this class
        // does so with try-with-resources.
        return AdminClient.create(prop);
    }


    /**
     * Plaintext with no authentication; the port selects the broker listener, and the system
     * property security.test.host the broker's host.
     */
    private static Map<String, Object> getBasicProp(int port) {
        Map<String, Object> prop = new HashMap<>();
        // For example, -Dsecurity.test.host=h with port 9092 gives the bootstrap value "h:9092".
        prop.put("bootstrap.servers", System.getProperty("security.test.host", "172.24.102.88") + ":" + port);
        prop.put("security.protocol", "PLAINTEXT");

        return prop;
    }

    /**
     * These properties use SASL PLAIN over an unencrypted connection to a fixed local bootstrap
     * port. The JAAS entry passes the username and password fields to the PLAIN login module.
     */
    private static Map<String, Object> getBasicPropWithPassword() {
        Map<String, Object> prop = new HashMap<>();
        prop.put("bootstrap.servers", "127.0.0.1:9094");
        prop.put("sasl.mechanism", "PLAIN");
        prop.put("sasl.jaas.config", "com.zoho.queue.shaded.org.apache.kafka.common.security.plain.PlainLoginModule required " +
                "username=\"USERNAME\" " +
                "password=\"PASSWORD\";");
        outPrint("passswordd");
        prop.put("security.protocol", "SASL_PLAINTEXT");
        // Kafka loads this handler class by name when a client is created, so it must be on the
        // classpath of any client built from this map.
        prop.put("sasl.login.callback.handler.class", "com.zoho.queue.shaded.common.kafka.security.plain.CustomPlainServerCallbackHandler");

        return prop;
    }

    private static Map<String, Object> getBasicPropOAuth() {
        Map<String, Object> prop = new HashMap<>();
        // Three bootstrap brokers are listed, and the client needs only one of them to be
        // reachable to discover the rest of the cluster.
        prop.put("bootstrap.servers", "172.20.53.86:9094,172.20.37.131:9094,172.20.53.81:9094");
        prop.put("sasl.jaas.config", "com.zoho.queue.shaded.org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required " +
                "client_id = \"CLIENT_ID\" " +
                "client_secret = \"CLIENT_SECRET\" " +
                "refresh_token = \"REFRESH_TOKEN\";");
        prop.put("zlogs.config.iam.domain", "https://iam.example");
        prop.put("security.protocol", "SASL_PLAINTEXT");
        // The OAUTHBEARER mechanism has to match the login module named in the JAAS entry, which
        // carries the client id, client secret and refresh token options.
        prop.put("sasl.mechanism", "OAUTHBEARER");
        prop.put("sasl.login.callback.handler.class", "com.zoho.queue.shaded.common.kafka.security.oauth.OAuthClientCallbackHandler");

        return prop;
    }


    private static void outPrint(String message) {
    }

	
	
}
