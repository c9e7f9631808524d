package com.calvatro.architecture.trace.spi;

/**
 * Service interface, found through java.util.ServiceLoader: the current trace id as text for a
 * log line, or "" when its backend is not in use.
 */
public interface TraceIdLogConverter {

    String getTraceId();
}
