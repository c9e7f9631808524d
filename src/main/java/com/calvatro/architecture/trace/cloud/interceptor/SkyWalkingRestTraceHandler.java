/*
 * Annotates the SkyWalking span active on the calling thread during an outgoing REST call, through
 * ActiveSpan and the span utility. It keeps no per-call state, so the single instance serves every
 * thread. It neither creates nor finishes spans.
 */
package com.calvatro.architecture.trace.cloud.interceptor;

import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.utils.SkyWalkingSpanUtil;

import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;

public class SkyWalkingRestTraceHandler implements RestTemplateHandlerInterceptor {
    private Logger logger= LoggerFactory.getLogger(SkyWalkingRestTraceHandler.class);

    private SkyWalkingRestTraceHandler(){}

    /**
     * The holder class defers creation until getInstance is first called, and class initialization
     * makes the instance exactly once.
     */
    static class  SingletonHolder{
        private static SkyWalkingRestTraceHandler skyTraceHandler=new SkyWalkingRestTraceHandler();
    }

    public static SkyWalkingRestTraceHandler getInstance(){
        return SingletonHolder.skyTraceHandler;
    }


    @Override
    public void beforeLog(HttpRequest request) {
        String service= request.getURI().getRawPath();
        String method=request.getMethod().toString();
        // Logs an event with the path plus "(cloud)", so "/a/b" gives "/a/b(cloud)"; unlike the
        // Zipkin handler, it does not rename the span.
        ActiveSpan.info(service+"(cloud)");
        SkyWalkingSpanUtil.recordCommonInfo(Kind.CLIENT,LogType.CLOUD,request);
        ActiveSpan.tag("http.path" , service);
        ActiveSpan.tag("http.method" , method);
        ActiveSpan.tag("client.http.path" , request.getURI().toString());
    }

    @Override
    public void execErrorLog(Exception e) {
        SkyWalkingSpanUtil.onError(e);
    }

    @Override
    public void result(String re) {
        ActiveSpan.tag("server.response(服务端响应的结果)", re);
    }

    @Override
    public void recordError(byte[] body,String errCode) {
        SkyWalkingSpanUtil.onError(body,errCode);
    }

    @Override
    public void finish(byte[] body) {
        SkyWalkingSpanUtil.recordInputParam(body);
        // Logs the current SkyWalking trace id after the body is recorded as the input parameter.
        logger.info("sky_traceId=> {}", TraceContext.traceId());
    }

}
