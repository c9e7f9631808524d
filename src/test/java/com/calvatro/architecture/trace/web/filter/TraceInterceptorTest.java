/*
 * Drives requests through a DispatcherServlet built from the example servlet config, then checks
 * each response and the span that the in-process Kafka broker receives. The servlet and broker are
 * started once and shared by all tests. Each request runs synchronously on the test thread, so
 * session state can be checked right after it returns.
 */
package com.calvatro.architecture.trace.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.architecture.trace.example.KafkaBroker;
import com.calvatro.architecture.trace.session.TraceSession;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.servlet.DispatcherServlet;

import zipkin2.Span;

/**
 * The example's servlet config in a real DispatcherServlet: TraceSpringContext with its beans and
 * both trace interceptors.
 */
public class TraceInterceptorTest {

    static KafkaBroker broker;
    static DispatcherServlet servlet;

    @BeforeClass
    public static void startServlet() throws Exception {
        broker = KafkaBroker.start();
        servlet = new DispatcherServlet();
        servlet.setContextConfigLocation("classpath:example/trace-servlet.xml");
        // init creates the web application context from the location set above.
        servlet.init(new MockServletConfig());
    }

    /**
     * Spring 3.2's mock request predates Servlet 3, whose isAsyncStarted the interceptors call.
     */
    static MockHttpServletRequest request(String path) {
        return new MockHttpServletRequest("GET", path) {
            public boolean isAsyncStarted() {
                return false;
            }
        };
    }

    static MockHttpServletResponse get(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Runs the whole dispatch, interceptors included, before returning.
        servlet.service(request, response);
        return response;
    }

    @Test
    public void mvcRequestIsReportedWithItsHeadersAndGrayGroup() throws Exception {
        MockHttpServletRequest request = request("/hello");
        request.setParameter("ody_ab_gray_group", "g1");
        MockHttpServletResponse response = get(request);

        // Trace-Info holds the trace id, which is then used to pick this request's span out of
        // those sent to Kafka.
        String traceId = response.getHeader("Trace-Info");
        assertEquals("hello, gray group g1", response.getContentAsString());
        // Trace-Full-Info is a link that ends in the trace's Zipkin path.
        assertTrue(response.getHeader("Trace-Full-Info").endsWith("/zipkin/traces/" + traceId));
        Span span = broker.awaitSpan(s -> s.traceId().equals(traceId));
        assertEquals(Span.Kind.SERVER, span.kind());
        assertEquals("g1", span.tags().get("grayGroup"));
        // The request ran on this thread, so these nulls show that the gray group and trace are
        // unset once it ends.
        assertNull(OdySession.getGrayGroup());
        assertNull(TraceSession.getTrace());
    }

    @Test
    public void nonBlankCookieWinsOverTheParameter() throws Exception {
        MockHttpServletRequest request = request("/hello");
        request.setParameter("ody_ab_gray_group", "g1");
        // A blank cookie is passed over in favour of the next one, and a non-blank cookie beats
        // the request parameter.
        request.setCookies(new Cookie("ody_ab_gray_group", " "), new Cookie("ody_ab_gray_group", "g2"));
        assertEquals("hello, gray group g2", get(request).getContentAsString());

        request = request("/hello");
        request.setParameter("ody_ab_gray_group", "g1");
        // An empty cookie on its own does not count, so the parameter is used.
        request.setCookies(new Cookie("ody_ab_gray_group", ""));
        assertEquals("hello, gray group g1", get(request).getContentAsString());
    }

    @Test
    public void rpcRequestJoinsTheCallersTrace() throws Exception {
        String traceId = "463ac35c9f6413ad48485a3953bb6124";
        MockHttpServletRequest request = request("/cloud/hello");
        // The B3 headers carry the caller's trace and span ids and mark the trace as sampled, so
        // the server span continues that trace instead of starting a new one.
        request.addHeader("X-B3-TraceId", traceId);
        request.addHeader("X-B3-SpanId", "a2fb4a1d1a96d312");
        request.addHeader("X-B3-Sampled", "1");
        request.setParameter("ody_ab_gray_group", "g3");
        MockHttpServletResponse response = get(request);

        assertEquals(traceId, response.getHeader("Trace-Info"));
        assertEquals("hello, gray group g3", response.getContentAsString());
        Span span = broker.awaitSpan(s -> s.traceId().equals(traceId));
        assertEquals(Span.Kind.SERVER, span.kind());
        // Unlike the /hello case, this span carries RpcRequest set to true.
        assertEquals("true", span.tags().get("RpcRequest"));
        assertNull(TraceSession.getTrace());
    }
}
