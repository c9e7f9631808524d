/*
 * Spring MVC interceptor that, when tracing is enabled, opens a server span for each non-RPC
 * request, finishes it after the request completes, and records an A/B gray group for the request.
 * At bean setup, init builds the tracer, server handler and header extractor from the HttpTracing
 * found in the Spring context. preHandle tags the request with a "TracingFilter" attribute so that
 * only the first pass starts a span. It stores the span and its scope in TraceSession and writes
 * trace id headers on the response. afterCompletion ends the span with handleSend and clears
 * TraceSession and OdySession.
 */
package com.calvatro.architecture.trace.web.filter;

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

public class TraceInterceptor extends HandlerInterceptorAdapter implements InitializingBean{

	private static Logger logger = LoggerFactory.getLogger(TraceInterceptor.class);

	public static final String GREY_PUBLISH_COOKIE_KEY = "ody_ab_gray_group";
	public static final String TRACE_INFO_KEY = "Trace-Info";
	public static final String TRACE_FULL_INFO_KEY = "Trace-Full-Info";
	
	public static final String SKYWALKING_TRACE_INFO_KEY = "sTrace-Info";
	public static final String SKYWALKING_TRACE_FULL_INFO_KEY = "sTrace-Full-Info";

	/**
	 * Shared by the handler created in init and by adaptResponse in afterCompletion, so both ends
	 * of a span use the same request/response view.
	 */
	final static HttpServletAdapter ADAPTER = new HttpServletAdapter();

	/**
	 * Lets the propagation extractor read incoming trace context from request headers.
	 */
	final static Propagation.Getter<HttpServletRequest, String> GETTER = new Propagation.Getter<HttpServletRequest, String>() {
		@Override public String get(HttpServletRequest carrier, String key) {
			return carrier.getHeader(key);
		}

		@Override public String toString() {
			return "HttpServletRequest::getHeader";
		}
	};

	Tracer tracer;
	HttpServerHandler<HttpServletRequest, HttpServletResponse> handler;
	TraceContext.Extractor<HttpServletRequest> extractor;
	/**
	 * Set to true only when init found an HttpTracing; without it preHandle never starts a span.
	 */
	boolean traceContextOk = false;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	/**
	 * Runs once. If tracing is disabled at that moment, the fields stay null and no span is ever
	 * started, even if tracing is enabled later.
	 */
	private void init() {
		if(TracePropertiesUtil.getTraceEnable()) {
			HttpTracing httpTracing = TraceSpringContext.getHttpTracing();
			if(httpTracing != null) {
				tracer = httpTracing.tracing().tracer();
				handler = HttpServerHandler.create(httpTracing, ADAPTER);
				extractor = httpTracing.tracing().propagation().extractor(GETTER);
				traceContextOk = true;
			}else {
				if (logger.isErrorEnabled()) {
					logger.error(" TraceInterceptor init not right");
				}
				traceContextOk = false;
			}
		}
	}
	

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		try {
			if(!TracePropertiesUtil.getTraceEnable()) {
				return true;
			}
			//检查并设置新版本灰度发布标识
			if (!RpcRequestUtils.isRpcRequest(request)) {
				initGatedLaunchInfo(request);
			} else {
				return true;
			}
			
			// try fetch from HttpTracing
			if (request.getAttribute("TracingFilter") == null && this.handler!=null && traceContextOk) {
				request.setAttribute("TracingFilter", "true");
				if(TraceSession.traceTypeContainSkyWalking()) {
					SkyWalkingSpanUtil.recordCommonInfo(null, LogType.MVC, null);
				}
				if(TraceSession.traceTypeContainZipkin()) {
					Span span = this.handler.handleReceive(extractor, request);
					request.setAttribute(SpanCustomizer.class.getName(), span.customizer());
					request.setAttribute(TraceContext.class.getName(), span.context());
					ZipkinSpanUtil.recordCommonInfo(span, null, LogType.MVC, null);
					// The scope and span are kept in TraceSession so that afterCompletion can find
					// the span to finish.
					Tracer.SpanInScope ws = tracer.withSpanInScope(span);
					TraceSession.setTraceScope(ws);
					TraceSession.setTraceSpan(span);
				}
			}else {
				if(logger.isErrorEnabled()) {
					logger.error(" TraceInterceptor will ignore current request :{}",request.getRequestURI());
				}
			}
		} catch (Throwable ex) {
			logger.error("Interceptor error:", ex);
		}finally {
			// Headers are written even when no span was started in this call; the ids come from
			// whatever trace context is current.
			if(TracePropertiesUtil.getTraceEnable()) {
				try {
					if(TraceSession.traceTypeContainSkyWalking()) {
						response.setHeader(SKYWALKING_TRACE_INFO_KEY, org.apache.skywalking.apm.toolkit.trace.TraceContext.traceId());
						response.setHeader(SKYWALKING_TRACE_FULL_INFO_KEY, TraceUtil.getSkyWalkingTraceFullInfo());
					}
					if(TraceSession.traceTypeContainZipkin()) {
						response.setHeader(TRACE_INFO_KEY, TraceSession.getTraceTicket());
						response.setHeader(TRACE_FULL_INFO_KEY, TraceUtil.getTraceFullInfo());
					}
				}catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		
		if(!TracePropertiesUtil.getTraceEnable()) {
			return;
		}
		
		if(TraceSession.traceTypeContainZipkin()) {
			try {
				// Don't flush or finish yet if async, as state is inconsistent right now.
				if (!request.isAsyncStarted()) {
					if(TraceSession.getTraceSpan() != null) {
						this.handler.handleSend(ADAPTER.adaptResponse(request, response), ex, TraceSession.getTraceSpan());
					}else {
						if(logger.isErrorEnabled()) {
							logger.error(" TraceSession.getTraceSpan() return null ");
						}
					}
				}
			}catch(Throwable e) {
				logger.error("Interceptor error:", e);
			}finally {
				// TraceSession is cleared whether or not the span was sent or an error occurred.
				TraceSession.remove();
			}
		}

		// OdySession is cleared for every trace type, but only when tracing is enabled, because of
		// the early return above.
		OdySession.remove();
	}

	/**
	 * Example: parameter "B" with cookie "A" gives "A"; a blank cookie keeps "B". When several
	 * matching cookies exist, the last non-blank one wins.
	 */
	private void initGatedLaunchInfo(HttpServletRequest request) {
		try {
			//判断是否命中灰度发布规则: 要么请求参数中含该属性,要么cookie中含有该属性,优先命中cookie中标识
			String gatedGroup = request.getParameter(GREY_PUBLISH_COOKIE_KEY);

			//从cookie中尝试获取灰度组
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (GREY_PUBLISH_COOKIE_KEY.equals(cookie.getName())) {
						String cookieValue = cookie.getValue();
						logger.debug("ocore TraceInterceptor found grep cookie,value is {}", cookieValue);
						if (StringUtils.isNotBlank(cookieValue) && !cookieValue.equals(gatedGroup)) {
							gatedGroup = cookieValue;
						}
					}
				}
			}
			// When both the parameter and the cookie are absent or blank, no gray group is set.
			if (StringUtils.isNotBlank(gatedGroup)) {
				logger.debug("ocore TraceInterceptor set grep publish group :" + gatedGroup + "");
				OdySession.setGrayGroup(gatedGroup);
			}
		} catch (Exception e) {
			logger.error("initGatedLaunchInfo error", e);
		}
	}
}
