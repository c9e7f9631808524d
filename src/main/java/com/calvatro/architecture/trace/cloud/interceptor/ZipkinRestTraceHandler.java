/*
 * Traces an outgoing REST call as a Brave client span. beforeLog creates the next span and injects
 * its context into the request headers. For a real span, it also starts the span, records path,
 * method and remote endpoint, and puts it in scope. result and the error methods tag it, and
 * finish records the body, finishes the span and closes the scope. One instance is shared, so the
 * per-call span and scope live in thread locals. The calls for one request must run on the same
 * thread, with beforeLog first.
 */
package com.calvatro.architecture.trace.cloud.interceptor;

import brave.Span;
import brave.Tracer;
import brave.propagation.Propagation;
import brave.propagation.TraceContext;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.container.TracerContainer;
import com.calvatro.architecture.trace.utils.ZipkinSpanUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

import zipkin2.Endpoint;

public class ZipkinRestTraceHandler extends TracerContainer implements RestTemplateHandlerInterceptor {
    private Logger logger= LoggerFactory.getLogger(ZipkinRestTraceHandler.class);

    private ZipkinRestTraceHandler(){
    }
    private  static class  SingletonHolder{
        private static ZipkinRestTraceHandler zipkinHandler =new ZipkinRestTraceHandler();
    }

    public static ZipkinRestTraceHandler  getInstance(){
        return SingletonHolder.zipkinHandler;
    }



    /**
     * Writes propagation fields into the outgoing headers, replacing any existing value under the
     * same key.
     */
    private static final Propagation.Setter<HttpHeaders, String> SETTER = new Propagation.Setter<HttpHeaders, String>() {
        @Override
        public void put(HttpHeaders carrier, String key, String value) {
            carrier.set(key, value);
        }

        @Override
        public String toString() {
            return "HttpHeaders::set";
        }
    };

    private volatile TraceContext.Injector<HttpHeaders>  injector;

    /**
     * The call in progress on each thread, since every caller shares this one handler.
     */
    ThreadLocal<Span> span=new ThreadLocal<>();

    ThreadLocal<Tracer.SpanInScope> scope =new ThreadLocal<>();

    @Override
    public void beforeLog(HttpRequest request) {
        initTracerIfNeed();
        // nextSpan continues the trace currently in scope on this thread, or starts a new one when
        // none is.
        Span span = tracer.nextSpan();
        this.span.set(span);
        // Injection happens before the noop check, so downstream services receive the trace
        // context even when this span records nothing.
        injector.inject(span.context(),request.getHeaders());
        Span.Kind kind = Span.Kind.CLIENT;
        if(!span.isNoop()){
            span.kind(kind).start();
            String service= request.getURI().getRawPath();
            String method=request.getMethod().toString();
            span.name(service+"(cloud)");
            ZipkinSpanUtil.recordCommonInfo(span,ZipkinSpanUtil.kind(kind), LogType.CLOUD,request);
            span.tag("http.path" , service);
            span.tag("http.method" , method);
            span.tag("client.http.path" , request.getURI().toString());

            // URI.getPort returns -1 when the URI has no explicit port.
            Endpoint.Builder eb = Endpoint.newBuilder().port(request.getURI().getPort()).ip(request.getURI().getHost());
            span.remoteEndpoint(eb.build());

            scope.set(tracer.withSpanInScope(span));
        }
    }

    @Override
    public void execErrorLog(Exception e) {
        // Uses the span beforeLog stored for this thread. The thread local is never removed, so it
        // still holds the last span after finish, until the next beforeLog.
        ZipkinSpanUtil.onError(span.get(),e);
    }

    @Override
    public void result(String re) {
        span.get().tag("server.response(服务端响应的结果)", re);
    }

    @Override
    public void recordError(byte[] body,String errCode) {
        ZipkinSpanUtil.onError(span.get(),body,errCode);
    }

    @Override
    public void finish(byte[] body) {
        Span span = this.span.get();
        ZipkinSpanUtil.recordInputParam(body,span);
        // Logs the span itself, through its toString.
        logger.info("traceId=> {}", span);
        // The span is finished before its scope is closed.
        span.finish();
        // beforeLog opens a scope only for a real span, never for a noop one; it is closed once.
        Tracer.SpanInScope scope = this.scope.get();
        this.scope.remove();
        if (scope != null) {
            scope.close();
        }
    }

    @Override
    protected void initTracerIfNeed() {
        // Returns once injector is set, which is assigned after tracer; tracer and injector are both
        // taken from the same tracing instance.
        if(injector!=null){
            return;
        }
        super.initTracerIfNeed();
        // If the holder found no tracing, injector stays null and the next call tries again.
        if( tracing!=null){
            this.tracer=tracing.tracer();
            this.injector=tracing.propagation().injector(SETTER);
        }
    }

}
