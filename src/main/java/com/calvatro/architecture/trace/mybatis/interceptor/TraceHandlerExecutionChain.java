package com.calvatro.architecture.trace.mybatis.interceptor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls every added handler in turn, in the order they were added.
 */
public class TraceHandlerExecutionChain {

    private final CopyOnWriteArrayList<TraceHandlerInterceptor> interceptors = new CopyOnWriteArrayList<>();

    /**
     * A handler that the chain already holds is not added again.
     */
    public void addInterceptor(TraceHandlerInterceptor interceptor) {
        interceptors.addIfAbsent(interceptor);
    }

    public void beforeLog() {
        for (TraceHandlerInterceptor interceptor : interceptors) {
            interceptor.beforeLog();
        }
    }

    public void execErrorLog(Exception e) {
        for (TraceHandlerInterceptor interceptor : interceptors) {
            interceptor.execErrorLog(e);
        }
    }

    public void afterLog(String sql, String id) {
        for (TraceHandlerInterceptor interceptor : interceptors) {
            interceptor.afterLog(sql, id);
        }
    }
}
