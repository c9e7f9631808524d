/*
 * Lazily fetches the Brave Tracing from TraceSpringContext on first use and caches it, together
 * with its Tracer, for callers and subclasses. Both getters trigger this initialization, which is
 * guarded by double-checked locking on this instance with a volatile tracing field.
 */
package com.calvatro.architecture.trace.container;

import brave.Tracer;
import brave.Tracing;

import com.calvatro.architecture.trace.spring.TraceSpringContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TracerContainer {

    private static final Logger logger = LoggerFactory.getLogger(TracerContainer.class);

    protected volatile Tracing tracing = null;
    protected Tracer tracer = null;

    protected void initTracerIfNeed(){
        if(tracing == null){
            synchronized (this){
                if(tracing == null){
                    // If the context returns null or throws, tracing stays null and the error is
                    // logged, so the next getter call tries again.
                    try{
                        tracing = TraceSpringContext.getTracing();
                        if(tracing != null){
                            tracer = tracing.tracer();
                        }
                    }catch (Throwable e){
                        logger.error(" can not create tracer ",e);
                    }

                }
            }
        }
    }

    public Tracing getTracing(){
        initTracerIfNeed();
        return tracing;
    }

    protected Tracer getTracer(){
        initTracerIfNeed();
        return tracer;
    }
}
