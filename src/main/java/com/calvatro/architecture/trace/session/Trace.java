/*
 * Per-thread holder that pairs a Brave span with the scope that made it current, so TraceSession
 * can later close the scope and finish the span.
 */
package com.calvatro.architecture.trace.session;

import brave.Span;
import brave.Tracer;

public class Trace {
    Tracer.SpanInScope scope;
    Span span;

    public Tracer.SpanInScope getScope() {
        return scope;
    }

    public void setScope(Tracer.SpanInScope scope) {
        this.scope = scope;
    }

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }
}
