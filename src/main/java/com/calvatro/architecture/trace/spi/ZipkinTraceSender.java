/*
 * Turns one SpiTraceInfo into a finished Brave span when the session's trace type is not
 * SkyWalking. It takes the Tracer from TraceSpringContext and picks the span's parent by kind. It
 * then sets the kind, start time, name, remote endpoint, error and common tags, plus SOA- or
 * OCACHE-specific tags that match those of SkyWalkingTraceSender. The finally block finishes any
 * span that was created, so a span opened here is closed even when tagging throws.
 */
package com.calvatro.architecture.trace.spi;

import brave.Span;
import brave.Tracer;
import brave.propagation.SamplingFlags;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.SpiTraceInfo;
import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.spring.TraceSpringContext;
import com.calvatro.architecture.trace.switchs.DefaultTraceSwitch;
import com.calvatro.architecture.trace.utils.ZipkinSpanUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin2.Endpoint;

/**
 * @Description zipkin trace to spi
 */
public class ZipkinTraceSender implements TraceSender {

    private static final Logger logger= LoggerFactory.getLogger(ZipkinTraceSender.class);

    @Override
    public void sendTrace(SpiTraceInfo manageDTO) {
        if (TraceSession.traceTypeIsSkyWalking()) {
            // Trace 追踪类型不是Zipkin
            return;
        }
        Span span = null;
        LogType logType = manageDTO.getLogType();
        if (logger.isDebugEnabled()) {
            logger.debug("send trace info to zipkin , the trace info {}", manageDTO);
        }
        try {
            if (!DefaultTraceSwitch.record(manageDTO.getLogType())) {
                return;
            }
            Tracer tracer = TraceSpringContext.getTracer();
            // A null tracer means TraceSpringContext could not build one, so nothing is recorded.
            if (tracer == null) {
                return;
            }
            Span.Kind kind = ZipkinSpanUtil.kind(manageDTO.getKind());
            // CLIENT spans become children of the span currently in scope, or start a new trace if
            // there is none. Every other kind joins the context stored in TraceSession.
            if (kind == Span.Kind.CLIENT) {
                // 基于当前span构建子span
                span = tracer.nextSpan();
            } else {
                TraceContext traceContext = TraceSession.getTraceContext();
                if (traceContext != null) {
                    span = tracer.joinSpan(traceContext);
                } else {
                    // With no incoming context, a new root trace is started with sampling forced
                    // on.
                    span = tracer.nextSpan(TraceContextOrSamplingFlags.create(SamplingFlags.SAMPLED));
                }
            }
            // A noop span, such as one handed out after Tracing was switched to noop, gets no
            // data. Because it is non-null, the finally block still finishes it.
            if (span == null || span.isNoop()) {
                return;
            }
            span.kind(kind);
            if (manageDTO.getBeginTime() != null) {
                // Brave timestamps are epoch microseconds, so the millisecond begin time is
                // scaled: 1500 ms becomes 1,500,000 µs. Without a begin time the span starts at
                // the current clock.
                span.start(manageDTO.getBeginTime() * 1000);
            } else {
                span.start();
            }
            if (StringUtils.isNotEmpty(manageDTO.getName())) {
                span.name(manageDTO.getName());
            }
            // 设置远端节点名称
            if (StringUtils.isNotEmpty(manageDTO.getRemoteServiceName())) {
                span.remoteEndpoint(Endpoint.newBuilder().serviceName(manageDTO.getRemoteServiceName()).build());
            }
            if (manageDTO.getThrowable() != null) {
                ZipkinSpanUtil.onError(span, manageDTO.getThrowable());
            }
            ZipkinSpanUtil.recordCommonInfo(span,manageDTO.getLogType());
            if (LogType.SOA == logType) {
                ZipkinSpanUtil.tag(span,"methodName", manageDTO.getMethodName());
                ZipkinSpanUtil.tag(span,"serviceName", manageDTO.getServiceName());
                ZipkinSpanUtil.tag(span,"requestHost", manageDTO.getRequestHost());
                // Input parameters are recorded with Span.Kind.CLIENT, whatever kind was set on
                // the span above.
                ZipkinSpanUtil.recordInputParam(manageDTO.getInPermitParamArr(), manageDTO.isGenericRpcCall(),span, Span.Kind.CLIENT);
            } else if (LogType.OCACHE == logType) {
                ZipkinSpanUtil.tag(span,"cachePoolName", manageDTO.getPoolName());
                ZipkinSpanUtil.tag(span,"cacheKey", manageDTO.getCacheKey());
                ZipkinSpanUtil.tag(span,"cacheHost", manageDTO.getCacheHost());
                ZipkinSpanUtil.tag(span,"cacheResult", manageDTO.getCacheResult());
                ZipkinSpanUtil.tag(span,"cacheCompanyId", String.valueOf(manageDTO.getCacheCompanyId()));
            }
        } catch (Throwable e) {
            // Errors are logged rather than rethrown, and the finally block below still closes the
            // span.
            logger.error("sendTrace error ", e);
        } finally {
            if (span != null) {
                // Uses the same microsecond scaling as the start time; without an end time the
                // span finishes at the current clock.
                if (manageDTO.getEndTime() != null) {
                    span.finish(manageDTO.getEndTime() * 1000);
                } else {
                    span.finish();
                }
            }
        }
    }
}
