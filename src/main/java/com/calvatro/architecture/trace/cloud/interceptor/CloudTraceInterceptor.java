/*
 * Spring MVC interceptor that opens a Brave server span for each RPC request and closes it when
 * the request completes. afterPropertiesSet calls init, which takes the HTTP tracing from the
 * Spring context and builds the server handler and header extractor; without it, traceContextOk
 * stays false and preHandle skips span creation. preHandle also copies the gray-release group into
 * OdySession, keeps the span and its scope in TraceSession, and writes trace ids to response
 * headers for Zipkin and SkyWalking. afterCompletion sends the span and clears both sessions.
 */
package com.calvatro.architecture.trace.cloud.interceptor;

import brave.Span;
import brave.SpanCustomizer;
import brave.Tracer;
import brave.http.HttpServerHandler;
import brave.http.HttpTracing;
import brave.propagation.Propagation;
import brave.propagation.TraceContext;
import brave.servlet.HttpServletAdapter;

import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.architecture.trace.cloud.util.RpcRequestUtils;
import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.spring.TraceSpringContext;
import com.calvatro.architecture.trace.utils.SkyWalkingSpanUtil;
import com.calvatro.architecture.trace.utils.TracePropertiesUtil;
import com.calvatro.architecture.trace.utils.TraceUtil;
import com.calvatro.architecture.trace.utils.ZipkinSpanUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class CloudTraceInterceptor extends HandlerInterceptorAdapter implements InitializingBean {

    private static Logger logger = LoggerFactory.getLogger(CloudTraceInterceptor.class);

    /**
     * Name of both the request parameter and the cookie read for the gray-release group.
     */
    public static final String GREY_PUBLISH_COOKIE_KEY = "ody_ab_gray_group";

    /**
     * 说明 traceId++spanId
     */
    public static final String TRACE_INFO_KEY = "Trace-Info";
    /**
     * 表示 traceId+spanId+PARENT_SPAN_ID+sampled+headers(b2)
     */
    public static final String TRACE_FULL_INFO_KEY = "Trace-Full-Info";

    /**
     * sky traceId
     */
    public static final String SKYWALKING_TRACE_INFO_KEY = "sTrace-Info";
    /**
     * 表示 skyWaking TraceFullInfo
     */
    public static final String SKYWALKING_TRACE_FULL_INFO_KEY = "sTrace-Full-Info";

    // 全链路追踪
    final static HttpServletAdapter ADAPTER = new HttpServletAdapter();
    /**
     * Reads propagation fields from request headers, so the extractor finds the caller's trace
     * context there.
     */
    final static Propagation.Getter<HttpServletRequest, String> GETTER = new Propagation.Getter<HttpServletRequest, String>() {
        @Override
        public String get(HttpServletRequest carrier, String key) {
            return carrier.getHeader(key);
        }

        @Override
        public String toString() {
            return "HttpServletRequest::getHeader";
        }
    };

    // zipkin tracing

    Tracer tracer;
    /**
     * Null until init succeeds; preHandle skips tracing while it is null.
     */
    HttpServerHandler<HttpServletRequest, HttpServletResponse> handler;
    TraceContext.Extractor<HttpServletRequest> extractor;

    // 追踪的context是否ok,都不ok，则不做任何追踪相关操作
    boolean traceContextOk =false;


    public void afterPropertiesSet() throws Exception {
        init();
    }

    /**
     * Returns without changes when tracing is disabled, leaving handler null and traceContextOk
     * false, so later requests pass through without spans.
     */
    public void init() {
        if (!TracePropertiesUtil.getTraceEnable()) {
            return;
        }

        HttpTracing httpTracing = TraceSpringContext.getHttpTracing();
        if (httpTracing != null) {
            this.tracer =  httpTracing.tracing().tracer();
            this.handler= HttpServerHandler.create(httpTracing,ADAPTER);
            this.extractor = httpTracing.tracing().propagation().extractor(GETTER);
            this.traceContextOk =true;
        } else {
            if(logger.isErrorEnabled()){
                logger.error(" TraceInterceptor init not right");
            }
            this.traceContextOk =false;
        }
    }


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    	try {
			// These early returns still run the finally block, so when tracing is enabled the
			// trace headers are written on every request, RPC or not.
			if (!TracePropertiesUtil.getTraceEnable()) return true;
			if (!RpcRequestUtils.isRpcRequest(request)) return true;
			//基于灰度发布转发请求
			initGatedLaunchInfo(request);
            // A request that already carries the attribute is not traced again; the gray group has
            // already been read by this point.
            if (request.getAttribute("TracingFilter")!=null || this.handler==null || !traceContextOk) {
                if(logger.isErrorEnabled()){
                    logger.error(" TraceInterceptor will ignore current request :{}",request.getRequestURI());
                }
                return true;
            }
			request.setAttribute("TracingFilter", "true");
            if(TraceSession.traceTypeContainZipkin()){
                // handleReceive extracts the parent context through GETTER and starts the server
                // span; the customizer and context are also exposed as request attributes under
                // their class names.
                Span span = this.handler.handleReceive(extractor,request);
                request.setAttribute(SpanCustomizer.class.getName(),span.customizer());
                request.setAttribute(TraceContext.class.getName(),span.context());
                ZipkinSpanUtil.recordCommonInfo(span, Kind.SERVER, LogType.CLOUD, null);
                span.tag("RpcRequest", Boolean.TRUE.toString());
                // Makes the span current on this thread; the scope and span are kept in
                // TraceSession, which afterCompletion reads to send the span.
                Tracer.SpanInScope ws=tracer.withSpanInScope(span);
                TraceSession.setTraceScope(ws);
                TraceSession.setTraceSpan(span);
            }
            if(TraceSession.traceTypeContainSkyWalking()){
                SkyWalkingSpanUtil.recordCommonInfo(Kind.SERVER, LogType.CLOUD, null);
            }
		} catch (Throwable e) {
			// Failures are logged and swallowed, so the request still proceeds; preHandle returns
			// true on every path.
			logger.error("Interceptor error:", e);
		}finally{
			// 在响应头中返回 TraceId and traceFullId
			try {
				// A return inside finally replaces the try block's own return; both are true.
				if (!TracePropertiesUtil.getTraceEnable())
					return true;
			    if(TraceSession.traceTypeContainZipkin()) {
                    response.setHeader(TRACE_INFO_KEY, TraceSession.getTraceTicket());
                    response.setHeader(TRACE_FULL_INFO_KEY,TraceUtil.getTraceFullInfo());
                }
                if(TraceSession.traceTypeContainSkyWalking()){
                    response.setHeader(SKYWALKING_TRACE_INFO_KEY,org.apache.skywalking.apm.toolkit.trace.TraceContext.traceId());
                    response.setHeader(SKYWALKING_TRACE_FULL_INFO_KEY, TraceUtil.getSkyWalkingTraceFullInfo());
                }
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    	if (!TracePropertiesUtil.getTraceEnable()) return;

	    if(TraceSession.traceTypeContainZipkin()){
            try {
                // For async requests the span is not sent here, but TraceSession is still removed
                // in finally.
                if (!request.isAsyncStarted()) {
                    if(TraceSession.getTraceSpan()!=null) {
                        // handleSend records the response and any exception on the span and
                        // finishes it.
                        this.handler.handleSend(ADAPTER.adaptResponse(request, response), ex, TraceSession.getTraceSpan());
                    }else{
                        if(logger.isErrorEnabled()){
                            logger.error(" TraceSession.getTraceSpan() return null ");
                        }
                    }
                }
            } catch (Throwable e) {
                logger.error("Interceptor error:", e);
            } finally {
                TraceSession.remove();
            }
        }
        // The gray group is cleared on each completion while tracing is enabled, even when Zipkin
        // is not among the trace types.
        OdySession.remove();
    }


	/**
	 * 灰度/多版本获取cookie、参数
	 * 
	 * @param request
	 */
	private void initGatedLaunchInfo(HttpServletRequest request) {
		try {
			// 1、先取请求参数，cookie中有非空且不同的值时以cookie为准
			String gatedLaunchGroup = request.getParameter(GREY_PUBLISH_COOKIE_KEY);
			// With parameter A and cookie B the group becomes B; with parameter A and a blank
			// cookie it stays A. If several cookies share the name, the last non-blank one wins.
			Cookie[] cookies = request.getCookies();

			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (GREY_PUBLISH_COOKIE_KEY.equals(cookie.getName())) {
						String gatedLaunchGroupFromCookie = cookie.getValue();
						// 日志打出cookie中灰度版本内容
						logger.debug("ocore TraceInterceptor found grep cookie,value is {}",gatedLaunchGroupFromCookie);
						if (StringUtils.isNotBlank(gatedLaunchGroupFromCookie)
								&& !gatedLaunchGroupFromCookie.equals(gatedLaunchGroup)) {
							gatedLaunchGroup = gatedLaunchGroupFromCookie;
						}
					}
				}
			}

			// A blank result leaves the OdySession group untouched.
			if (StringUtils.isNotBlank(gatedLaunchGroup)) {
				logger.debug("ocore TraceInterceptor set grep publish group :"+ gatedLaunchGroup+ "");
				OdySession.setGrayGroup(gatedLaunchGroup);
			}

		} catch (Exception e) {
			// Any failure is only logged, so the request continues without a gray group.
			logger.error("initGatedLaunchInfo error", e);
		}
	}
}
