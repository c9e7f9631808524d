/*
 * Keeps a static, per-thread store of the root Brave span and its scope, along with the global
 * trace type that selects Zipkin, SkyWalking or both. begin opens a new root trace and records it
 * on the calling thread. remove closes that scope, optionally finishes the span, and drops the
 * thread's entry, so it must run on the same thread as begin. The trace id and context lookups
 * read Brave's current context, not the stored span.
 */
package com.calvatro.architecture.trace.session;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;

import com.calvatro.architecture.trace.constant.TraceConstant;
import com.calvatro.architecture.trace.spring.TraceSpringContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zipkin agent框架：session-存取类
 */
public class TraceSession {

    private static final Logger logger = LoggerFactory.getLogger(TraceSession.class);

    /**
     * Declared volatile so a change of trace type is seen by every thread; defaults to Zipkin.
     */
    public static volatile TraceConstant.TraceType TRACE_TYPE = TraceConstant.TraceType.ZIPKIN;

    /**
     * 每个thread对应一个Trace
     */
    private static ThreadLocal<Trace> traceThread = new ThreadLocal<>();

    public static Trace getTrace() {
        return traceThread.get();
    }

    /**
     * Creates the thread's Trace on first use; getTrace alone returns null until then.
     */
    public static Trace getTraceWithInit() {
        if (traceThread.get() == null){
            Trace trace = new Trace();
            traceThread.set(trace);
            return trace;
        }
        return traceThread.get();
    }


    /**
     * Returns null when no Tracing instance exists or no span is current on this thread.
     */
    public static String getTraceTicket() {
        Tracing tracing =  Tracing.current();
        if (tracing != null) {
            TraceContext traceContext = tracing.currentTraceContext().get();
            if (traceContext != null) {
                return traceContext.traceIdString();
            }
        }
        return null;
    }

    public static TraceContext getTraceContext() {
        Tracing tracing = Tracing.current();
        if (tracing != null) {
            return tracing.currentTraceContext().get();
        }
        return null;
    }

    /**
     * Starts a new root trace, ignoring any current parent, and puts it in scope on this thread.
     * If the thread already holds a scope, that one is kept, and the new scope is closed and its
     * span dropped.
     */
    public static void begin(){
        Tracing tracing = TraceSpringContext.getTracing();
        if (tracing != null) {
            Span span = tracing.tracer().newTrace();
            Tracer.SpanInScope inScope = tracing.tracer().withSpanInScope(span);
            if (setTraceScope(inScope)) {
                setTraceSpan(span);
            } else {
                inScope.close();
                span.abandon();
            }
        } else {
            logger.error(" can not get tracing context");
        }
    }

    public static Tracer.SpanInScope getTraceScope(){
        Trace trace = getTrace();
        if (trace == null) {
            return null;
        }
        return trace.getScope();
    }

    /**
     * Closing restores whatever span was current before withSpanInScope; the stored reference
     * stays in place until remove.
     */
    public static void closeTraceScope(){
        Tracer.SpanInScope scope = getTraceScope();
        if(scope != null){
            scope.close();
        }
    }

    /**
     * Refuses with false when a scope is already stored, leaving the caller to close its own new
     * scope.
     */
    public static boolean setTraceScope(Tracer.SpanInScope scope){
        if(getTraceScope() == null){
            getTraceWithInit().setScope(scope);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Like setTraceScope, this never replaces a span that is already stored.
     */
    public static boolean setTraceSpan(Span span){
        if(getTraceSpan() == null){
            getTraceWithInit().setSpan(span);
        }else{
            return false;
        }
        return true;
    }

    public static Span getTraceSpan(){
        Trace trace = getTrace();
        if (trace == null) {
            return null;
        }
        return trace.getSpan();
    }

    /**
     * Returns false when no span is stored; a stored span is finished but not cleared.
     */
    public static boolean finishTraceSpan(){
        Span span = getTraceSpan();
        if(span==null){
            return false;
        }
        span.finish();
        return true;
    }

    public static void remove(){
        remove(false);
    }

    /**
     * Errors while closing or finishing are logged and swallowed; when one occurs, the ThreadLocal
     * entry is not removed.
     */
    public static void remove(boolean finishSpan){
        try {
            closeTraceScope();

            // Finished while the thread still holds the span, before the entry below is dropped.
            if (finishSpan) {
                finishTraceSpan();
            }

            // On pooled threads, a Trace left behind would make the next begin keep the old scope
            // and discard its own.
            traceThread.remove();

        }catch (Exception e){
            logger.error(" "+TraceSession.class.getSimpleName()+" remove error ",e);
        }
    }

    public static boolean traceTypeIsSkyWalking(){
        return TraceConstant.TraceType.SKYWALKING.equals(TRACE_TYPE);
    }

    public static boolean traceTypeIsBoth(){
        return TraceConstant.TraceType.ALL.equals(TRACE_TYPE);
    }

    public static boolean traceTypeIsZipkin(){
        return TraceConstant.TraceType.ZIPKIN.equals(TRACE_TYPE);
    }

    /**
     * True for ZIPKIN or ALL; traceTypeContainSkyWalking likewise covers SKYWALKING or ALL.
     */
    public static boolean traceTypeContainZipkin(){
        return traceTypeIsBoth() || traceTypeIsZipkin();
    }

    public static boolean traceTypeContainSkyWalking(){
        return traceTypeIsBoth() || traceTypeIsSkyWalking();
    }


}
