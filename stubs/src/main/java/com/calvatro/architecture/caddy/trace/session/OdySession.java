package com.calvatro.architecture.caddy.trace.session;

/**
 * Stand-in for the maker's session jar: the per-thread gray group and call flags that the trace
 * interceptors and span utilities read.
 */
public class OdySession {

    private static final ThreadLocal<String> grayGroup = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> genericRpcRequest = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> async = new ThreadLocal<>();

    public static void setGrayGroup(String group) {
        grayGroup.set(group);
    }

    public static String getGrayGroup() {
        return grayGroup.get();
    }

    public static void setGenericRpcRequest(boolean generic) {
        genericRpcRequest.set(generic);
    }

    public static boolean genericRpcRequestThread() {
        return Boolean.TRUE.equals(genericRpcRequest.get());
    }

    public static void setAsyncThread(boolean asyncThread) {
        async.set(asyncThread);
    }

    public static boolean asyncThread() {
        return Boolean.TRUE.equals(async.get());
    }

    /**
     * Clears everything this thread holds.
     */
    public static void remove() {
        grayGroup.remove();
        genericRpcRequest.remove();
        async.remove();
    }
}
