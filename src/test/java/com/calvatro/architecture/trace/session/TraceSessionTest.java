/*
 * Starts a manual trace with TraceSession and reads the log ids that each TraceIdLogConverter
 * found by ServiceLoader produces inside it. The test then finishes and clears the trace, and
 * waits for its span on the shared broker. The second test does the finishing and clearing with a
 * single remove(true).
 */
package com.calvatro.architecture.trace.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvatro.architecture.trace.constant.TraceConstant;
import com.calvatro.architecture.trace.example.KafkaBroker;
import com.calvatro.architecture.trace.spi.TraceIdLogConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Test;

import zipkin2.Span;

/**
 * A manual trace, and the log trace ids that the converters give inside it.
 */
public class TraceSessionTest {

    /**
     * The order follows the provider entries on the classpath, and the tests index into this list.
     */
    private static List<String> logTraceIds() {
        List<String> ids = new ArrayList<>();
        for (TraceIdLogConverter converter : ServiceLoader.load(TraceIdLogConverter.class)) {
            ids.add(converter.getTraceId());
        }
        return ids;
    }

    @Test
    public void manualTraceIsReportedAndClearedWithItsLogIds() throws Exception {
        KafkaBroker broker = KafkaBroker.start();
        TraceSession.begin();
        String traceId = TraceSession.getTraceTicket();
        String spanId = TraceSession.getTraceSpan().context().spanIdString();
        // Under Zipkin the first converter gives the trace id and span id joined by a space, and
        // the second gives an empty string.
        assertEquals(traceId + " " + spanId, logTraceIds().get(0));
        assertEquals("", logTraceIds().get(1));
        // TRACE_TYPE is a static field, so it is set back to ZIPKIN in finally; otherwise later
        // tests would run under SkyWalking.
        TraceSession.TRACE_TYPE = TraceConstant.TraceType.SKYWALKING;
        try {
            // without the SkyWalking agent the toolkit's id is empty
            assertEquals("[, |]", logTraceIds().toString());
        } finally {
            TraceSession.TRACE_TYPE = TraceConstant.TraceType.ZIPKIN;
        }
        TraceSession.finishTraceSpan();
        // finishTraceSpan reports the span and remove clears the thread's trace, after which both
        // getters below return null.
        TraceSession.remove();

        assertNull(TraceSession.getTrace());
        assertNull(TraceSession.getTraceTicket());
        Span span = broker.awaitSpan(s -> s.traceId().equals(traceId));
        assertEquals(spanId, span.id());
        // The span from begin() is a root, so it has no parent.
        assertNull(span.parentId());
    }

    @Test
    public void removeWithFinishReportsTheSpan() throws Exception {
        KafkaBroker broker = KafkaBroker.start();
        TraceSession.begin();
        String traceId = TraceSession.getTraceTicket();
        // The true argument finishes the span as well as clearing it, which is why its span still
        // reaches the broker.
        TraceSession.remove(true);
        assertNull(TraceSession.getTrace());
        broker.awaitSpan(s -> s.traceId().equals(traceId));
    }
}
