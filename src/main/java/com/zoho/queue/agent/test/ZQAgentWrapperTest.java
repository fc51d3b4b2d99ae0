/*
 * Drives a queue agent's simplified producer and consumer APIs by hand against a Kafka-based
 * service, reading connection properties from local files. main sets the service domain and then
 * runs one producer scenario. Each producer scenario builds a topic and properties, registers a
 * producer through ProducerManager and passes the returned topic name to produce, which borrows
 * that producer, sends ten records and returns it. The consumer scenarios either hand a listener
 * subclass to ConsumerManager, or build a raw KafkaConsumer and poll it in an endless loop.
 */
package com.zoho.queue.agent.test;

import com.zoho.queue.agent.ZQAgentAPI;
import com.zoho.queue.agent.ZQProperties;
import com.zoho.queue.agent.ZQTopic;
import com.zoho.queue.agent.consumer.ConsumerManager;
import com.zoho.queue.agent.consumer.ZQConsumerConfig;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;
import com.zoho.queue.agent.producer.ProducerManager;
import com.zoho.queue.agent.producer.ZQProducerConfig;
import com.zoho.queue.agent.producer.ZQSimplifiedAbstractCallBack;
import com.zoho.queue.agent.producer.ZQSimplifiedKafkaProducer;
import com.zoho.queue.shaded.common.util.CollectionUtil;
import com.zoho.queue.shaded.common.util.IOUtil;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.consumer.KafkaConsumer;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.Partitioner;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.ProducerRecord;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RecordMetadata;
import com.zoho.queue.shaded.org.apache.kafka.clients.producer.RoundRobinPartitioner;
import com.zoho.queue.shaded.org.apache.kafka.common.Cluster;
import com.zoho.queue.shaded.org.apache.kafka.common.TopicPartition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ZQAgentWrapperTest {

    /**
     * The domain is set before any topic or producer setup runs; the endless sleep afterwards
     * keeps the process alive once produce has returned, so main never exits on its own.
     */
    public static void main(String[] args) throws Exception {
        ZQAgentAPI.setZQDomain("https://queue.example");
        testSimplifiedProducerWithPropertyFileName("ML", "multilang-emoji-detection", true);
        while(true) {
            Thread.sleep(1000 * 1000);
        }
    }

    /**
     * The topic is built from one name rather than a service and topic pair, and the property file
     * is first loaded into a Properties object and then wrapped; the listener gets a null
     * partition ID.
     */
    private static void testSimplifiedConsumerWithProperty(String kafkaTopic) throws Exception {
        File propertyFileObject = new File("/home/local/user/Documents/zq-dev.properties");
        Properties propObj = IOUtil.readFileAsProp(propertyFileObject);
        ZQTopic zqTopic = new ZQTopic(kafkaTopic);
        ZQProperties zqProperties = new ZQProperties(propObj);
        ZQConsumerConfig consumerConfig = new ZQConsumerConfig("Logs.testgroup0", "Logs.testgroup0", null, false, null);
        ListenerClass messageListener = new ListenerClass(zqTopic, zqProperties, consumerConfig, null);
        ConsumerManager.startSimplifiedMessageListener(messageListener);
    }

    /**
     * Unlike the one-argument overload, the topic comes from a service and service topic,
     * ZQProperties reads the File itself, and the four-argument consumer config carries a client
     * ID string.
     */
    private static void testSimplifiedConsumerWithProperty(String service, String serviceTopic) throws Exception {

        File propertyFileObject = new File("/home/local/user/Documents/zq-Logs-Test.properties");
        ZQTopic zqTopic = new ZQTopic(service, serviceTopic);
        ZQProperties zqProperties = new ZQProperties(propertyFileObject);
        ZQConsumerConfig consumerConfig = new ZQConsumerConfig("Logs-Test.SampleTest", "Logs-Test.SampleTest", "testClientID", null);
        ListenerClass messageListener = new ListenerClass(zqTopic, zqProperties, consumerConfig, null);
        ConsumerManager.startSimplifiedMessageListener(messageListener);
    }

    /**
     * No extra Kafka settings are passed, only the round-robin partitioner; the name returned by
     * initSimplifiedProducer is the key that produce later borrows and returns the producer under.
     */
    private static void testProducerWithProperty(String service, String serviceTopic, boolean isSimplified) throws Exception {
        String propertyFileLocation = "/home/local/user/Documents/zq-dev.properties";
        File propertyFileObject = new File(propertyFileLocation);
        ZQTopic zqTopicConfig = new ZQTopic(service, serviceTopic);
        ZQProperties zqProperties = new ZQProperties(propertyFileObject);
        ZQProducerConfig producerConfig = new ZQProducerConfig(null, RoundRobinPartitioner.class, 1, 1);
        String kafkaTopicWithoutIndex = ProducerManager.initSimplifiedProducer(zqTopicConfig, zqProperties, producerConfig);
        produce(kafkaTopicWithoutIndex);
    }

    /**
     * Same steps as testProducerWithProperty, reading the properties from a different file.
     */
    private static void testSimplifiedProducerWithPropertyFile(String service, String serviceTopic, boolean isSimplified) throws Exception {
        String propertyFileLocation = "/home/local/user/logserver/repository/conf/zq-Logs-Test.properties";
        File propertyFileObject = new File(propertyFileLocation);
        ZQTopic zqTopicConfig = new ZQTopic(service, serviceTopic);
        ZQProperties zqProperties = new ZQProperties(propertyFileObject);
        ZQProducerConfig producerConfig = new ZQProducerConfig(null, RoundRobinPartitioner.class, 1, 1);
        String kafkaTopicWithoutIndex = ProducerManager.initSimplifiedProducer(zqTopicConfig, zqProperties, producerConfig);
        produce(kafkaTopicWithoutIndex);
    }

    private static void testSimplifiedProducerWithPropertyFileName(String service, String serviceTopic, boolean isSimplified) throws Exception {
        File propertyFileObject = new File("/home/local/user/Documents/zq-dev.properties");
        ZQTopic zqTopicConfig = new ZQTopic(service, serviceTopic);
        ZQProperties zqProperties = new ZQProperties(propertyFileObject);
             // Under standard Kafka producer semantics, max.request.size and batch.size cap
             // request and batch size in bytes, linger.ms lets a batch wait up to 8 ms for more
             // records, and delivery.timeout.ms bounds the time until a send is reported; 40000
             // stays above linger.ms plus the default 30000 ms request timeout, as Kafka requires.
             Map producerPMap = new HashMap();
        producerPMap.put("max.request.size", 1600);
        producerPMap.put("batch.size", 1600);
        producerPMap.put("linger.ms", 8);
        producerPMap.put("delivery.timeout.ms", 40000);
        // CustomPartitioner is passed by class, so every record from this producer lands on
        // partition 0.
        ZQProducerConfig producerConfig = new ZQProducerConfig(producerPMap, CustomPartitioner.class, 1, 1);
        String kafkaTopicWithoutIndex = ProducerManager.initSimplifiedProducer(zqTopicConfig, zqProperties, producerConfig);
        produce(kafkaTopicWithoutIndex);
    }

    // Sends every record to partition 0.
    public static class CustomPartitioner implements Partitioner {
        @Override
        public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
            // Topic, key, value and cluster are all ignored; Kafka numbers partitions from 0, so
            // partition 0 exists in any topic.
            return 0;
        }

        /**
         * Holds no resources, so there is nothing to release.
         */
        @Override
        public void close() {

        }

        /**
         * Reads no settings, so the configs map is ignored.
         */
        @Override
        public void configure(Map<String, ?> configs) {

        }
    }

    private static void produce(String kafkaTopicWithoutIndex) throws Exception {

        // The cast assumes the producer registered under this topic name sends byte-array keys and
        // values.
        ZQSimplifiedKafkaProducer<byte[], byte[]> producer = (ZQSimplifiedKafkaProducer<byte[], byte[]>) ProducerManager.borrowProducer(kafkaTopicWithoutIndex);
        String message = "{\"server_name\":\"logs-test.example\",\"referer\":\"https://accounts.example/signin?servicename=DummyAT&serviceurl=http%3A%2F%2Flogs.example%3A80%2Fzlogs.zl\",\"_requested_timezone\":\"IST\",\"_zl_group_name\":\"console\",\"bytes_in\":0,\"operation_value\":\"ZSEC_DEFAULT_OPERATION_VALUE\",\"_requested_date\":\"20-03-2018\",\"device_category\":\"pc\",\"req_id\":\"2782\",\"path\":\"/zlogs.zl\",\"thread_id\":181,\"protocol\":\"HTTP/1.1\",\"remote_ip\":\"192.168.63.250\",\"_zl_source\":2,\"browser_version\":\"65.0.3325.162\",\"_time\":\"10:50:51:121\",\"user_agent\":\"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.162 Safari/537.36\",\"_requested_time\":\"10:50:51:121\",\"ticket_digest\":\"<ticket-digest>\",\"method\":\"GET\",\"os\":\"Mac OSX\",\"_date\":\"20-03-2018\",\"_zl_timestamp\":1521523251121,\"service_name\":\"DummyAT\",\"os_version\":\"10.13.1\",\"_zl_host\":\"172.20.10.32\",\"_time_taken\":\"6ms\",\"request_uri\":\"/zlogs.zl\",\"time_taken\":6,\"zuid\":53634108,\"browser_name\":\"Chrome\",\"__zl_timestamp\":{\"_requested_time\":\"10:50:51:121\",\"_requested_timezone\":\"IST\",\"_date\":\"20-03-2018\",\"_type\":\"time\",\"_requested_date\":\"20-03-2018\",\"_timezone\":\"IST\",\"_time\":\"10:50:51:121\"},\"bytes_out\":0,\"_bytes_out\":\"0b\",\"build_id\":44000156524001,\"_zl_location\":\"CT1\",\"_bytes_in\":\"0b\",\"server_port\":443,\"_timezone\":\"IST\",\"account\":\"sas\",\"status\":500,\"session_id\":\"<session-id>\",\"zoid\":246928}";
        message.length();

        int count = 0;
        long size =0;
        try {
            while (true) {
                // The counter is appended so the ten values differ: the first ends in "}0" and the
                // last in "}9".
                String tempMessage = message+count;
                // Every record has the same key; neither the round-robin partitioner nor
                // CustomPartitioner looks at it when choosing a partition.
                ProducerRecord record = new ProducerRecord<>(kafkaTopicWithoutIndex, "test Key".getBytes() , tempMessage.getBytes());
                // A new callback per send lets each callback hold the record it belongs to.
                producer.send(record, new TestCallBack(producer, record));
                // count rises after each send, so the tenth send makes it 10 and the loop ends
                // after exactly ten records; flush then blocks until buffered records have been
                // sent, so their callbacks have run before the producer is returned.
                if(++count >= 10) {
                    Thread.sleep(3);
                    producer.flush();
                    break;
                }
                // A 5 ms pause between sends, shorter than the 8 ms linger in the file-name
                // scenario, lets consecutive records share a batch.
                Thread.sleep(5);
                size += tempMessage.getBytes().length;
            }
        }
        finally {
            // The borrowed producer is handed back under the same topic name even when a send
            // throws; the failure then goes on to the caller.
            ProducerManager.returnProducer(kafkaTopicWithoutIndex, producer);
        }
    }

    /**
     * Uses a plain KafkaConsumer instead of a listener, so the caller owns the poll loop.
     */
    private static void testConsumer(String kafkaTopicWithIndex) {
        Map<String, Object> kafkaConfMap;
        KafkaConsumer consumer;
        try {
            File propertyFileObject = new File("/home/local/user/Documents/zq-Logs-Test.properties");
            ZQTopic zqTopic = new ZQTopic(kafkaTopicWithIndex);
            ZQProperties zqProperties = new ZQProperties(propertyFileObject);

            kafkaConfMap = new HashMap<>();
            // max.poll.records caps one poll at 100 records; max.poll.interval.ms of 21600000 is
            // six hours, far above the 5 s pauses below, so those pauses do not count as a stalled
            // consumer.
            kafkaConfMap.put("max.poll.records", 100);
            kafkaConfMap.put("max.poll.interval.ms", 21600000);

            ZQConsumerConfig consumerConfig = new ZQConsumerConfig("Logs-Test.SampleTest", null, null, false, kafkaConfMap);
            // initConsumer must run before createConsumer, which looks the consumer up by the same
            // topic and group name.
            ConsumerManager.initConsumer(zqTopic, zqProperties, consumerConfig);
            consumer = ConsumerManager.createConsumer(zqTopic, "Logs-Test.SampleTest");
            // Subscribes to exactly one topic, the indexed name passed in.
            consumer.subscribe(CollectionUtil.singleElementList(kafkaTopicWithIndex));
        int i = 0;
        while(true) {
            // Polls, so the consumer joins its group and reads its records.
            consumer.poll(500);
            try {
                ++i;
                // Every hundredth poll (i = 100, 200, ...) is followed by a 5 s sleep; an
                // interrupt there is swallowed and polling goes on.
                if (i % 100 == 0)
                    Thread.sleep(5000);
            }
            catch (Exception e) {
            }
        }
        }
        catch (Exception e) {
            // Any failure in setup or polling ends the loop and is rethrown with the topic name,
            // keeping the original as the cause.
            throw new IllegalStateException("Consumer for " + kafkaTopicWithIndex + " failed", e);
        }

    }

    /**
     * Keeps its own reference to the record so the success hook can read the sent value; every
     * failure hook takes no action.
     */
    static class TestCallBack extends ZQSimplifiedAbstractCallBack {
        ProducerRecord record;

        public TestCallBack(ZQSimplifiedKafkaProducer producer, ProducerRecord record) {
            super(producer, record);
            this.record = record;
        }

        @Override
        public void onInvalidZQConfiguration(RecordMetadata metatadata, com.zoho.queue.shaded.common.kafka.security.util.Error errorType) {

        }

        @Override
        public void onPermissionError(RecordMetadata metadata) {

        }

        @Override
        public void onSuccessFullComplete(RecordMetadata metadata) {
            // Decodes with the platform default charset, the same one getBytes used in produce, so
            // the text matches what was sent.
            String value = new String((byte[])record.value());
        }

        @Override
        public void onUnhandledZQError(RecordMetadata metatadata, com.zoho.queue.shaded.common.kafka.security.util.Error errorType) {

        }

        @Override
        public void onNonZQError(RecordMetadata metadata, Exception exception) {

        }

        @Override
        public void retryAfterSomeTime(RecordMetadata metatadata) {

        }
    }

    /**
     * Passes 30000L to the superclass along with the topic, properties, config and partition ID it
     * receives.
     */
    static class ListenerClass extends ZQSimplifiedMessageListener {

        private int count = 0;

        public ListenerClass(ZQTopic topicConfig, ZQProperties zqProperties, ZQConsumerConfig consumerConfig, Integer partitionID) throws Exception {
            super(topicConfig, zqProperties, consumerConfig, partitionID, 30000L);
        }

        @Override
        protected boolean processRecords(ConsumerRecord<byte[], byte[]> record) {
            // Commits once per 1000 records: the thousandth record triggers commitFn and resets
            // the counter, so records 1001 to 1999 wait for the next commit at 2000.
            count ++;
            if(count == 1000) {
                commitFn();
                count = 0;
            }
            // Returns true for every record, whatever its content.
            return true;
        }

        /**
         * Delegates unchanged; together with the other super-calling overrides it marks a hook a
         * subclass can change.
         */
        @Override
        protected void commitFn() {
            super.commitFn();
        }

        @Override
        protected void handleReschedule() {
            super.handleReschedule();
        }

        @Override
        protected boolean handleCommit() {
            // Returns true without any work of its own.
            return true;
        }

        @Override
        protected void handleNoOffsetError(com.zoho.queue.shaded.common.kafka.security.util.Error error, Set<TopicPartition> topicPartitions) {
            // Leaves a partition with no stored offset to the superclass's handling.
            super.handleNoOffsetError(error, topicPartitions);
        }
    }
}
