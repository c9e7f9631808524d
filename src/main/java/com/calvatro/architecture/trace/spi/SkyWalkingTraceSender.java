/*
 * Tags the active SkyWalking span with details from a SpiTraceInfo when the session's trace type
 * is not Zipkin. Once the per-log-type switch allows recording, SOA calls get method, service,
 * host and input-parameter tags, and OCACHE calls get pool, key, host, result and company tags.
 * Other log types pass the switch but get no tags.
 */
package com.calvatro.architecture.trace.spi;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.SpiTraceInfo;
import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.switchs.DefaultTraceSwitch;
import com.calvatro.architecture.trace.utils.SkyWalkingSpanUtil;

import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description SkyWalking SPI
 */
public class SkyWalkingTraceSender implements TraceSender {

    private static final Logger logger = LoggerFactory.getLogger(SkyWalkingTraceSender.class);

    @Override
    public void sendTrace(SpiTraceInfo manageDTO) {
        // Returns early when the session is on Zipkin; ZipkinTraceSender makes the opposite check
        // for SkyWalking.
        if (TraceSession.traceTypeIsZipkin()) {
            // Trace 追踪类型不是SkyWalking
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("send trace info to SkyWalking , the trace info {}", manageDTO);
        }
        try {
            // DefaultTraceSwitch decides per log type whether recording is on, and a false result
            // ends the call with nothing tagged.
            if (!DefaultTraceSwitch.record(manageDTO.getLogType())) {
                return;
            }
            LogType logType = manageDTO.getLogType();
            if (LogType.SOA == logType) {
                ActiveSpan.tag("methodName", manageDTO.getMethodName());
                ActiveSpan.tag("serviceName", manageDTO.getServiceName());
                ActiveSpan.tag("requestHost", manageDTO.getRequestHost());
                SkyWalkingSpanUtil.recordInputParam(manageDTO.getInPermitParamArr(), manageDTO.isGenericRpcCall());
            } else if (LogType.OCACHE == logType) {
                ActiveSpan.tag("cachePoolName", manageDTO.getPoolName());
                ActiveSpan.tag("cacheKey", manageDTO.getCacheKey());
                ActiveSpan.tag("cacheHost", manageDTO.getCacheHost());
                ActiveSpan.tag("cacheResult", manageDTO.getCacheResult());
                ActiveSpan.tag("cacheCompanyId", String.valueOf(manageDTO.getCacheCompanyId()));
            }
        } catch (Throwable e) {
            // A failure inside the try block is logged and swallowed, so a tagging error does not
            // reach the caller of sendTrace.
            logger.error("sendTrace error ", e);
        }
    }
}
