package com.calvatro.architecture.trace.spi;

import com.calvatro.architecture.trace.dto.SpiTraceInfo;

/**
 * Service interface, found through java.util.ServiceLoader: sends one call's trace info to a
 * tracing backend.
 */
public interface TraceSender {

    void sendTrace(SpiTraceInfo traceInfo);
}
