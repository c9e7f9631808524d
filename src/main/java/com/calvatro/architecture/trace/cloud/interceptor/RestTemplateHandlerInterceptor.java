/*
 * Hooks around an outgoing REST call: beforeLog opens the record, result and the error methods
 * annotate it, and finish ends it.
 */
package com.calvatro.architecture.trace.cloud.interceptor;

import org.springframework.http.HttpRequest;

public interface RestTemplateHandlerInterceptor {
    public void beforeLog(HttpRequest request);

    public void execErrorLog(Exception e);


    public void result(String re);

    public void recordError(byte[] body,String errCode);

    public void finish(byte[] body);

}
