package com.calvatro.architecture.trace.utils;

import java.util.Map;

public class TicketUtils {

    public static final String KEY_POOL_NAME = "pool_name";

    public static final String KEY_COMPANY = "company";

    public static final String KEY_URL = "request_url";

    /**
     * 生成一个TicketId
     */
    public static String generateTickets(Map<String, Object> ticketParam) {
        // Each call draws an id from a randomly chosen pooled generator.
        return SnowFlakePool.getInstanceFromPool().next();
    }

    /**
     * 生成非company上下文的traceid
     */
    public static String generateTraceId() {
        return SnowFlakePool.getInstanceFromPool().next();
    }

}
