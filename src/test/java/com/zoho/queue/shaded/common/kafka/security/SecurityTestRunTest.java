/*
 * Drives SecurityTest's entry points against a running Kafka broker, then checks the results
 * through Kafka's own clients. main runs twice so that its topic is certain to exist on the second
 * call, and the failure that SecurityTest logs is caught by a logger filter. sendData is checked
 * by reading the records back from partition 0 of a fresh topic. Both tests leave their topics on
 * the broker.
 */
package com.zoho.queue.shaded.common.kafka.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.queue.shaded.org.apache.kafka.clients.admin.AdminClient;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.queue.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.TopicExistsException;
import com.zoho.queue.shaded.org.apache.kafka.common.serialization.StringDeserializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SecurityTest against the local broker that kafka/broker.sh starts on localhost:9092.
 */
public class SecurityTestRunTest {

    /**
     * Immutable, so each test copies it into a HashMap before adding keys.
     */
    private static final Map<String, Object> BROKER = Map.of("bootstrap.servers", "localhost:9092");

    @BeforeClass
    public static void pointAtLocalBroker() {
        // Set once for the whole class, before either test calls into SecurityTest.
        System.setProperty("security.test.host", "localhost");
    }

    @Test
    public void mainLeavesItsTopicOnTheBrokerAndRunsAgain() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        // The filter is used only to record: List.add returns true, so every record is still
        // logged as well as kept in the list.
        Logger.getLogger(SecurityTest.class.getName()).setFilter(logged::add);
        SecurityTest.main(new String[0]);
        // A second call always meets an existing topic, whether or not the topic was there before
        // the test started.
        SecurityTest.main(new String[0]);
        // The second run cannot create the topic again, and says why.
        LogRecord failed = logged.get(logged.size() - 1);
        assertEquals(Level.WARNING, failed.getLevel());
        // The TopicExistsException is the cause of the logged exception, one level down, not the
        // logged exception itself.
        assertTrue(failed.getThrown().getCause() instanceof TopicExistsException);
        try (AdminClient adminClient = AdminClient.create(BROKER)) {
            // The topic that main creates is still listed after main has returned.
            assertTrue(adminClient.listTopics().names().get().contains("afterbrokerrestart-topic-2-9092"));
        }
    }

    @Test
    public void sendDataPutsFiveRecordsOnTheTopic() throws Exception {
        // The timestamp suffix gives every run a new, empty topic, so records from earlier runs
        // are never read.
        String topic = "security-test-send-" + System.currentTimeMillis();
        // One partition, so every record sent lands on partition 0, the only partition read below.
        SecurityTest.createTopic(topic, 1, new HashMap<>(BROKER));
        SecurityTest.sendData(topic);

        Map<String, Object> consumerProps = new HashMap<>(BROKER);
        consumerProps.put("key.deserializer", StringDeserializer.class.getName());
        consumerProps.put("value.deserializer", StringDeserializer.class.getName());
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps)) {
            TopicPartition partition = new TopicPartition(topic, 0);
            consumer.assign(Collections.singleton(partition));
            // assign plus seekToBeginning reads from the first offset without a consumer group, so
            // no group.id is needed.
            consumer.seekToBeginning(Collections.singleton(partition));
            // At most 20 polls of 500 ms each, about ten seconds, stopping as soon as five records
            // have arrived.
            for (int i = 0; i < 20 && values.size() < 5; i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    values.add(record.key() + "=" + record.value());
                }
            }
        }
        // Order is checked as well as content: with one partition the records come back in the
        // order they were sent, all keyed "a".
        assertEquals(List.of("a=message0", "a=message1", "a=message2", "a=message3", "a=message4"), values);
    }
}
