/*
 * Drives DefaultTraceSwitch with JSON written into the MQ and ASPECT ZooKeeper nodes. Most tests
 * write a node, reload that type's switch at once and read the merged record, recordParam and
 * maxParamLength through LogSwitchOf. After each test both nodes are emptied and reloaded and env
 * is cleared, so every test starts from the same fallback state. One test instead subscribes
 * SwitchListener and waits for the changes to be applied; another checks CurrentTempTraceSwitch's
 * per-thread overrides.
 */
package com.calvatro.architecture.trace.switchs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.example.KafkaBroker;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.ZkClient;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Switches read from a real ZooKeeper (the one the in-process broker runs on). MQ and ASPECT are
 * used because no other test's spans depend on them.
 */
public class DefaultTraceSwitchTest {

    static ZkClient zk;

    @BeforeClass
    public static void start() throws Exception {
        // Started first for its ZooKeeper and for the zk.address property that it sets.
        KafkaBroker.start();
        zk = ZkUtil.getZkClientInstance();
        DefaultTraceSwitch.loadAndListenSwitch(LogType.MQ);
        DefaultTraceSwitch.loadAndListenSwitch(LogType.ASPECT);
        // loadSwitch creates a missing node
        assertFalse(zk.exists(LogType.MQ.getZkSwitchPath()));
        DefaultTraceSwitch.loadSwitch(LogType.MQ);
        DefaultTraceSwitch.loadSwitch(LogType.ASPECT);
        assertTrue(zk.exists(LogType.MQ.getZkSwitchPath()));
    }

    @After
    public void reset() {
        System.clearProperty("env");
        for (LogType type : new LogType[]{LogType.MQ, LogType.ASPECT}) {
            // Empty content is the reset state that each test starts from.
            write(type, "");
            DefaultTraceSwitch.loadSwitch(type);
        }
    }

    private static void write(LogType type, String json) {
        zk.writeRawData(type.getZkSwitchPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the node and reloads the switch directly, so no listener is needed.
     */
    private static LogSwitchOf load(LogType type, String json) {
        write(type, json);
        DefaultTraceSwitch.loadSwitch(type);
        return new LogSwitchOf(type);
    }

    /**
     * Captures the three values once, at construction.
     */
    static class LogSwitchOf {
        final boolean record, recordParam;
        final Integer maxParamLength;

        LogSwitchOf(LogType type) {
            record = DefaultTraceSwitch.record(type);
            recordParam = DefaultTraceSwitch.recordParam(type);
            maxParamLength = DefaultTraceSwitch.switchMap.get(type).getMaxParamLength();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 50 ms, 10 s in all, then asserts once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void switchFollowsItsNodeThroughTheListener() throws Exception {
        assertTrue("the config client's class is found", DefaultTraceSwitch.OCC_JAR_IN);
        for (LogType type : new LogType[]{LogType.DB, LogType.SOA, LogType.MVC, LogType.OCACHE, LogType.CLOUD}) {
            // These types are never written by this test and record by default.
            assertTrue(DefaultTraceSwitch.record(type));
        }
        // From here on, changes to the MQ node reach the switch through the listener, without
        // loadSwitch.
        zk.subscribeDataChanges(LogType.MQ.getZkSwitchPath(), SwitchListener.getIntance(LogType.MQ));

        // A pool entry named trace-client with recordSwitch false is enough to turn MQ off.
        write(LogType.MQ, "{\"poolSwitch\":{\"trace-client\":{\"recordSwitch\":false}}}");
        await(() -> !DefaultTraceSwitch.record(LogType.MQ));
        write(LogType.MQ, "{\"defaultSwitch\":{\"recordSwitch\":true,\"recordParam\":false}}");
        await(() -> DefaultTraceSwitch.record(LogType.MQ) && !DefaultTraceSwitch.recordParam(LogType.MQ));
        write(LogType.MQ, "not json");
        // After content that is not JSON, the wait lasts until the node reads back empty and
        // recordParam is on again.
        await(() -> zk.readRawData(LogType.MQ.getZkSwitchPath(), true).length == 0 && DefaultTraceSwitch.recordParam(LogType.MQ));
    }

    @Test
    public void poolEntryBeatsDefaultAndRootIsAndedIn() {
        // The pool entry wins over default and root: recordParam false and maxParamLength 300
        // instead of the root's 1000. record stays true because root and pool are both on.
        LogSwitchOf merged = load(LogType.MQ, "{\"rootSwitch\":{\"recordSwitch\":true,\"recordParam\":true,\"maxParamLength\":1000},"
                + "\"defaultSwitch\":{\"recordSwitch\":false},"
                + "\"poolSwitch\":{\"trace-client\":{\"recordSwitch\":true,\"recordParam\":false,\"maxParamLength\":300}}}");
        assertTrue(merged.record);
        assertFalse(merged.recordParam);
        assertEquals(Integer.valueOf(300), merged.maxParamLength);

        // A root recordSwitch of false turns record off although default is on, and the root's 200
        // wins over the default's 900.
        LogSwitchOf rootOff = load(LogType.MQ, "{\"rootSwitch\":{\"recordSwitch\":false,\"maxParamLength\":200},"
                + "\"defaultSwitch\":{\"recordSwitch\":true,\"maxParamLength\":900}}");
        assertFalse(rootOff.record);
        assertEquals(Integer.valueOf(200), rootOff.maxParamLength);
    }

    @Test
    public void devAndProdFallbacks() {
        // With env unset, both {} and an empty node record, and maxParamLength falls back to
        // Integer.MAX_VALUE.
        LogSwitchOf dev = load(LogType.ASPECT, "{}");
        assertTrue(dev.record);
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), dev.maxParamLength);
        assertTrue(load(LogType.ASPECT, "").record);

        // With env set to prod, an empty node turns ASPECT off, and ASPECT stays off even with
        // default on, with maxParamLength 500. MQ with {} still records.
        System.setProperty("env", "prod");
        assertFalse(load(LogType.ASPECT, "").record);
        LogSwitchOf prod = load(LogType.ASPECT, "{\"defaultSwitch\":{\"recordSwitch\":true}}");
        assertFalse("ASPECT is off in prod by default", prod.record);
        assertEquals(Integer.valueOf(500), prod.maxParamLength);
        assertTrue(load(LogType.MQ, "{}").record);
    }

    @Test
    public void threadSwitchesHoldForTheirThreadUntilRemoved() throws Exception {
        // Turns DB off only for this thread: SOA stays on here, and another thread still sees DB
        // on.
        CurrentTempTraceSwitch.offDB();
        try {
            assertFalse(DefaultTraceSwitch.record(LogType.DB));
            assertTrue(DefaultTraceSwitch.record(LogType.SOA));
            AtomicBoolean otherThread = new AtomicBoolean();
            Thread thread = new Thread(() -> otherThread.set(DefaultTraceSwitch.record(LogType.DB)));
            thread.start();
            thread.join();
            assertTrue(otherThread.get());
        } finally {
            CurrentTempTraceSwitch.remove();
        }
        // After remove, DB records again, and SimpleTraceSwitch agrees.
        assertTrue(DefaultTraceSwitch.record(LogType.DB));
        assertTrue(new SimpleTraceSwitch().recordLog(LogType.DB));
    }
}
