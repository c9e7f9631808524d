/*
 * Gives the tests one shared broker per JVM through the synchronized start(). The constructor
 * brings up ZooKeeper, then Kafka on a pre-chosen port, then the one-partition zipkin topic, then
 * the settings file and system properties, and last a daemon reader. That reader decodes each
 * record into the spans list, and awaitSpan polls the list from test threads. Because every test
 * appends to the same list, each test looks for its spans by values unique to it.
 */
package com.calvatro.architecture.trace.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;

/**
 * Starts ZooKeeper and a Kafka broker in-process on loopback, once per JVM, writes the trace
 * settings that point at them, and collects every span that arrives on the zipkin topic.
 */
public class KafkaBroker {

    private static final Logger logger = LoggerFactory.getLogger(KafkaBroker.class);

    /**
     * Guarded by start()'s lock; it stays null until the first call builds the broker.
     */
    private static KafkaBroker instance;

    private final String kafkaAddress;
    /**
     * Appended to by the reader thread while test threads iterate it, so copy-on-write lets them
     * iterate without a ConcurrentModificationException.
     */
    private final List<Span> spans = new CopyOnWriteArrayList<>();

    private KafkaBroker() throws Exception {
        // One temporary folder per broker holds ZooKeeper data, Kafka logs and the settings file.
        File dir = Files.createTempDirectory("trace-broker").toFile();
        // ZooKeeper keeps snapshots and logs in the same folder, with a 500 ms tick.
        ZooKeeperServer zooKeeper = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
        // Port 0 lets the operating system pick a free loopback port; the factory accepts at most
        // 100 client connections.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(zooKeeper);
        String zkAddress = "127.0.0.1:" + factory.getLocalPort();
        // Published as a system property for any code in the JVM that reads zk.address.
        System.setProperty("zk.address", zkAddress);

        // The listener setting needs a concrete port, so one is chosen before the broker config is
        // built.
        int port = freePort();
        kafkaAddress = "127.0.0.1:" + port;
        Properties props = new Properties();
        props.put("broker.id", "0");
        props.put("zookeeper.connect", zkAddress);
        props.put("listeners", "PLAINTEXT://" + kafkaAddress);
        props.put("log.dirs", new File(dir, "kafka").getAbsolutePath());
        // A single broker cannot meet Kafka's default replication factor of 3 for the offsets
        // topic, so it is lowered to 1.
        props.put("offsets.topic.replication.factor", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.<String>empty(), false).startup();

        Properties adminProps = new Properties();
        adminProps.put("bootstrap.servers", kafkaAddress);
        try (AdminClient admin = AdminClient.create(adminProps)) {
            // Blocks until the topic exists, so the reader's assign and the first sends find
            // partition 0.
            admin.createTopics(Collections.singleton(new NewTopic("zipkin", 1, (short) 1))).all().get();
        }
        // Written only after the broker is up, because the file carries its address.
        writeSettings(new File(dir, "config"));
        Thread collector = new Thread(this::collect, "zipkin-topic-reader");
        // A daemon thread, so its endless poll loop does not keep the JVM alive after the tests
        // end.
        collector.setDaemon(true);
        collector.start();
    }

    /**
     * Synchronized so that two first callers cannot build two brokers; every later call returns
     * the same instance.
     */
    public static synchronized KafkaBroker start() throws Exception {
        if (instance == null) {
            instance = new KafkaBroker();
        }
        return instance;
    }

    /**
     * Waits up to 15 seconds for a span that matches, and fails with an AssertionError without one.
     */
    public Span awaitSpan(Predicate<Span> match) throws InterruptedException {
        // Polls every 50 ms until 15 s have passed. Spans from earlier tests stay in the list and
        // are checked too.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            for (Span span : spans) {
                if (match.test(span)) {
                    return span;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no matching span arrived; received: " + spans);
    }

    /**
     * Returns the live list, which keeps growing as the reader adds spans.
     */
    public List<Span> getSpans() {
        return spans;
    }

    /**
     * The trace settings, under the folder that global.config.path names.
     */
    private void writeSettings(File folder) throws IOException {
        // The parent folders are created first, since the file sits three levels down.
        File file = new File(folder, "otrace/trace-client/trace-client.properties");
        file.getParentFile().mkdirs();
        Properties settings = new Properties();
        settings.put("zipkin.sender.kafka.address", kafkaAddress);
        settings.put("zipkin.sender.kafka.topic", "zipkin");
        settings.put("trace.enable", "true");
        // Stored as it is, with the ${traceId} placeholder left unexpanded.
        settings.put("trace.show.url", "http://127.0.0.1:9411/zipkin/traces/${traceId}");
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "trace client settings for the in-process broker");
        }
        // Set only after the file has been stored, so anything that reads the property finds a
        // complete file.
        System.setProperty("global.config.path", folder.getAbsolutePath());
    }

    private void collect() {
        Properties props = new Properties();
        props.put("bootstrap.servers", kafkaAddress);
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            TopicPartition partition = new TopicPartition("zipkin", 0);
            consumer.assign(Collections.singleton(partition));
            // Assigning the partition directly needs no group id, and seeking to the beginning
            // also picks up spans sent before the reader started.
            consumer.seekToBeginning(Collections.singleton(partition));
            while (true) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(200))) {
                    // Each record value is a JSON v2 list of spans; a value that fails to decode
                    // throws, which leaves the loop through the catch below.
                    spans.addAll(SpanBytesDecoder.JSON_V2.decodeList(record.value()));
                }
            }
        } catch (Exception e) {
            logger.error("zipkin topic reader stopped", e);
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 on loopback returns a port that the system chose; the socket is closed
        // again before Kafka binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
