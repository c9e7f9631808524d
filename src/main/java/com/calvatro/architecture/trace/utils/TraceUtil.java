/*
 * Builds diagnostic strings for the current trace. getTraceFullInfo joins reordered local IP
 * segments, the project version, the optional git tag and build version, and a trace link built
 * from the session ticket. getSkyWalkingTraceFullInfo fills the agent's trace id into a configured
 * URL template. Both link forms replace the literal ${traceId} in URL templates read from
 * TracePropertiesUtil.
 */
package com.calvatro.architecture.trace.utils;

import com.calvatro.architecture.caddy.common.utils.ProjectUtil;
import com.calvatro.architecture.caddy.common.utils.SystemUtil;
import com.calvatro.architecture.trace.session.TraceSession;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 链路追踪相关工具类
 */
public class TraceUtil {

    private static Logger logger = LoggerFactory.getLogger(TraceUtil.class);


    public static String getTraceFullInfo(){
        try {
            StringBuilder sb = new StringBuilder();
            // Each local address yields one comma-terminated group.
            List<String> localIPs = Arrays.asList(SystemUtil.getLocalhostIp());

            for (String ip : localIPs){
                // IP各段倒序输出，并用不同的连接符混淆
                String[] array = ip.split("\\.");
                // Segments are written last to first, and i % 3 picks the connector; for a.b.c.d
                // this produces d!$c#@b%&a!$, with the comma added after the loop.
                for (int i = array.length - 1; i >= 0; i--) {
                    String connector = null;
                    switch (i % 3) {
                        case 0:
                            connector = "!$";
                            break;
                        case 1:
                            connector = "%&";
                            break;
                        case 2:
                            connector = "#@";
                            break;
                    }
                    sb.append(array[i] + connector);
                }
                sb.append(",");
            }

            sb.append(ProjectUtil.getCurrentVersion());
            String tag = ProjectUtil.getGitTagVersion();
            if (StringUtils.isNotBlank(tag)){
                sb.append(",t:").append(tag);
            }
            String buildVersion = ProjectUtil.getGitBuildVersion();
            if (StringUtils.isNotBlank(buildVersion)){
                sb.append(",v:").append(buildVersion);
            }
            // The trace link is appended last and is empty when the session has no ticket.
            sb.append(",").append(getTraceLink(TraceSession.getTraceTicket()));
            return sb.toString();

        } catch (Exception e) {
            // On any failure the exception message itself is returned as the info string, and it
            // may be null.
            logger.error(" getTraceFullInfo error ", e);
            return e.getMessage();
        }
    }


    /**
     * 获取skywalking对应的traceFullInfo
     */
    public static String getSkyWalkingTraceFullInfo(){
        // A blank template is returned unchanged; otherwise every ${traceId} is replaced with the
        // current SkyWalking trace id.
        String skyWalkingTraceVisitFullUrl = TracePropertiesUtil.getSkyWalkingTraceVisitFullUrl();
        if (StringUtils.isNotBlank(skyWalkingTraceVisitFullUrl)){
            return skyWalkingTraceVisitFullUrl.replace("${traceId}", TraceContext.traceId());
        }
        return skyWalkingTraceVisitFullUrl;
    }

    /**
     * Returns empty for a blank id, and the bare id when no URL template is configured.
     */
    static String getTraceLink(String traceId){
        if (StringUtils.isBlank(traceId)){
            return "";
        }
        String traceFullVisitUrl = TracePropertiesUtil.getTraceVisitFullUrl();
        if (StringUtils.isNotBlank(traceFullVisitUrl)){
            return traceFullVisitUrl.replace("${traceId}", traceId);
        }
        return traceId;
    }
}
