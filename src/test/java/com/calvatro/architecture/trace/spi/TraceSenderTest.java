/*
 * Builds SpiTraceInfo records by hand and passes each one to every TraceSender that ServiceLoader
 * finds. It then checks on the shared broker how the fields become span timing, remote service and
 * tags. It also checks that a switched-off log type or the SkyWalking trace type sends nothing.
 * Span names are unique per test, since the broker's list holds spans from all tests.
 */
package com.calvatro.architecture.trace.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.constant.TraceConstant;
import com.calvatro.architecture.trace.dto.SpiTraceInfo;
import com.calvatro.architecture.trace.example.KafkaBroker;
import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.switchs.CurrentTempTraceSwitch;

import java.util.ServiceLoader;

import org.junit.BeforeClass;
import org.junit.Test;

import zipkin2.Span;

/**
 * The senders as their callers load them, through ServiceLoader.
 */
public class TraceSenderTest {

    static KafkaBroker broker;

    @BeforeClass
    public static void start() throws Exception {
        // The broker starts before any sender is loaded, so its settings are in place when the
        // senders read them.
        broker = KafkaBroker.start();
    }

    /**
     * Every provider gets the info, and the tests expect at least one of them to send to the
     * broker.
     */
    private static void send(SpiTraceInfo info) {
        for (TraceSender sender : ServiceLoader.load(TraceSender.class)) {
            sender.sendTrace(info);
        }
    }

    /**
     * The common base: the log type, the client kind and the name that the test later finds the
     * span by.
     */
    private static SpiTraceInfo info(LogType type, String name) {
        SpiTraceInfo info = new SpiTraceInfo();
        info.setLogType(type);
        info.setKind(Kind.CLIENT);
        info.setName(name);
        return info;
    }

    private static Span sent(String name) throws InterruptedException {
        return broker.awaitSpan(s -> name.equals(s.name()));
    }

    @Test
    public void soaCallBecomesASpan() throws Exception {
        SpiTraceInfo info = info(LogType.SOA, "orderservice.find");
        info.setBeginTime(1500000000000L);
        // The info holds milliseconds and the span microseconds: 1500000000000 ms becomes
        // 1500000000000000 µs, and the 250 ms between begin and end becomes a duration of 250000.
        info.setEndTime(1500000000250L);
        info.setRemoteServiceName("order-pool");
        info.setMethodName("find");
        info.setServiceName("OrderService");
        info.setRequestHost("10.1.1.1");
        // The parameters end up as the JSON array [1,"a"].
        info.setInPermitParamArr(new Object[]{1, "a"});
        info.setThrowable(new IllegalStateException("no order"));
        send(info);

        Span span = sent("orderservice.find");
        assertEquals(Span.Kind.CLIENT, span.kind());
        assertEquals(Long.valueOf(1500000000000000L), span.timestamp());
        assertEquals(Long.valueOf(250000L), span.duration());
        assertEquals("order-pool", span.remoteServiceName());
        assertEquals("find", span.tags().get("methodName"));
        assertEquals("OrderService", span.tags().get("serviceName"));
        assertEquals("10.1.1.1", span.tags().get("requestHost"));
        assertEquals("[1,\"a\"]", span.tags().get("client.send.param(客户端传给服务端的参数)"));
        // The throwable's message becomes the error tag.
        assertEquals("no order", span.tags().get("error"));
    }

    @Test
    public void genericCallParamsAndCacheTags() throws Exception {
        SpiTraceInfo generic = info(LogType.SOA, "generic.call");
        generic.setGenericRpcCall(true);
        // A generic call carries the method name, the parameter types and the argument values; the
        // sent-param tag holds only the values, [7].
        generic.setInPermitParamArr(new Object[]{"find", new String[]{"int"}, new Object[]{7}});
        send(generic);
        assertEquals("[7]", sent("generic.call").tags().get("client.send.param(客户端传给服务端的参数)"));

        SpiTraceInfo cache = info(LogType.OCACHE, "cache.get");
        cache.setPoolName("pool");
        cache.setCacheKey("k1");
        cache.setCacheHost("cache-host");
        cache.setCacheResult("hit");
        send(cache);
        Span span = sent("cache.get");
        assertEquals("k1", span.tags().get("cacheKey"));
        assertEquals("hit", span.tags().get("cacheResult"));
        // With no company id set, the tag holds the text null instead of being left out.
        assertEquals("null", span.tags().get("cacheCompanyId"));
    }

    @Test
    public void switchedOffTypeAndSkyWalkingTraceTypeSendNothing() throws Exception {
        // Switched off for this thread only, and removed in finally so that other tests still
        // record OCACHE.
        CurrentTempTraceSwitch.offOCACHE();
        try {
            send(info(LogType.OCACHE, "cache.off"));
        } finally {
            CurrentTempTraceSwitch.remove();
        }
        // Restored in finally because TRACE_TYPE is static.
        TraceSession.TRACE_TYPE = TraceConstant.TraceType.SKYWALKING;
        try {
            send(info(LogType.SOA, "skywalking.only"));
        } finally {
            TraceSession.TRACE_TYPE = TraceConstant.TraceType.ZIPKIN;
        }
        send(info(LogType.OCACHE, "cache.on"));
        // cache.on is sent last and awaited, so the two earlier sends have had time to arrive
        // before the absence check below.
        sent("cache.on");
        assertFalse(broker.getSpans().stream().anyMatch(s -> "cache.off".equals(s.name()) || "skywalking.only".equals(s.name())));
    }
}
