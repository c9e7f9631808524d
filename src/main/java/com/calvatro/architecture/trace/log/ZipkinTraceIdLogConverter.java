/*
 * Builds the trace id text for log lines under Zipkin tracing. The text is Brave's current trace
 * id, then a space and the current span id, or an empty string when Zipkin is not an active trace
 * type.
 */
package com.calvatro.architecture.trace.log;

import brave.propagation.TraceContext;

import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.spi.TraceIdLogConverter;

import org.apache.commons.lang.StringUtils;

public class ZipkinTraceIdLogConverter implements TraceIdLogConverter {
    @Override
    public String getTraceId() {
        if (TraceSession.traceTypeContainZipkin()) {
            return getTraceIdSpanId();
        }
        return "";
    }

    private String getTraceIdSpanId() {
        String traceId = TraceSession.getTraceTicket();
        String spanId = getSpanId();
        return traceId + (StringUtils.isEmpty(spanId) ? "" : " ") + spanId;
    }

    private String getSpanId() {
        String result = "";
        //spanid
        TraceContext traceContext = TraceSession.getTraceContext();
        Long spanId = (traceContext == null ? null : traceContext.spanId());
        if (spanId != null) {
            // Span ids are padded to 16 hex characters, so span id 255 becomes "ff" and then
            // "00000000000000ff".
            result = StringUtils.leftPad(Long.toHexString(spanId), 16, "0");
        }
        return result;
    }
}
