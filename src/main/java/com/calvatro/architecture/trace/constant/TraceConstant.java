package com.calvatro.architecture.trace.constant;

/**
 * 链路追踪常量
 */
public class TraceConstant {

    /**
     * Which tracing backends are in use.
     */
    public enum TraceType {
        ZIPKIN,
        SKYWALKING,
        ALL
    }
}
