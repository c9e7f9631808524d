/*
 * Supplies the trace id text for log lines under SkyWalking tracing. It returns a pipe followed by
 * the SkyWalking trace id when SkyWalking is an active trace type, and an empty string otherwise.
 */
package com.calvatro.architecture.trace.log;

import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.spi.TraceIdLogConverter;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;

public class SkyWalkingTraceIdLogConverter implements TraceIdLogConverter {
    @Override
    public String getTraceId() {
        if (TraceSession.traceTypeContainSkyWalking()) {
            return "|" + TraceContext.traceId();
        }
        return "";
    }
}
