/*
 * Starts a Kafka broker and a loopback HttpServer, then routes every RestTemplate call through an
 * interceptor that drives ZipkinRestTraceHandler in the order beforeLog, then recordError or
 * execErrorLog, then finish. Each test makes real calls and reads reported spans back with
 * broker.awaitSpan, matching on the span name, which is the request path plus (cloud) without the
 * query. The server, the handler and receivedTraceIds live for the whole class, so the tests use
 * distinct paths to keep their entries apart.
 */
package com.calvatro.architecture.trace.cloud.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brave.propagation.CurrentTraceContext;
import brave.propagation.TraceContext;

import com.calvatro.architecture.trace.example.KafkaBroker;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import zipkin2.Span;

/**
 * ZipkinRestTraceHandler around real RestTemplate calls to a small server on loopback.
 */
public class ZipkinRestTraceHandlerTest {

    static KafkaBroker broker;
    static HttpServer server;
    /**
     * Maps the path, without query, to the X-B3-TraceId header the server saw; it is a concurrent
     * map because requests run on pool threads, and a missing header is stored as the text null.
     */
    static final Map<String, String> receivedTraceIds = new ConcurrentHashMap<>();
    /**
     * Shared by the tests and by the server's /outer handler, so the nested /inner call is traced
     * through the same interceptor.
     */
    static RestTemplate restTemplate = new RestTemplate();

    @BeforeClass
    public static void start() throws Exception {
        broker = KafkaBroker.start();
        // Port 0 takes a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool is needed because /outer's handler blocks on /inner, which has to be served on
        // another thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/outer")) {
                // a call of its own on the server's thread, while the client's call is open
                restTemplate.getForObject(url("/inner"), String.class);
            }
            receivedTraceIds.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestHeaders().getFirst("X-B3-TraceId")));
            byte[] answer = "done".getBytes(StandardCharsets.UTF_8);
            // Any path containing fail, such as /fail, answers 500.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("fail") ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        ZipkinRestTraceHandler handler = ZipkinRestTraceHandler.getInstance();
        ClientHttpRequestInterceptor tracing = (request, body, execution) -> {
            handler.beforeLog(request);
            try {
                ClientHttpResponse response = execution.execute(request, body);
                // A 500 comes back here as a response, not an exception; RestTemplate raises
                // HttpServerErrorException only after the interceptor returns, so the error has to
                // be recorded here.
                if (response.getRawStatusCode() >= 500) {
                    handler.recordError("server failed".getBytes(StandardCharsets.UTF_8), String.valueOf(response.getRawStatusCode()));
                }
                return response;
            } catch (IOException e) {
                handler.execErrorLog(e);
                throw e;
            } finally {
                // Placed in finally so the span ends on success, on a 5xx and on an I/O failure
                // alike; the body becomes the sent-param tag checked in the first test.
                handler.finish(body);
            }
        };
        restTemplate.setInterceptors(Collections.singletonList(tracing));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void outgoingCallIsAClientSpanWithItsHeadersAndBody() throws Exception {
        assertEquals("done", restTemplate.postForObject(url("/api/order?x=1"), "{\"a\":1}", String.class));

        Span span = broker.awaitSpan(s -> "/api/order(cloud)".equals(s.name()));
        // Equal ids show that the handler put its span's trace id into the outgoing headers.
        assertEquals(span.traceId(), receivedTraceIds.get("/api/order"));
        assertEquals(Span.Kind.CLIENT, span.kind());
        assertEquals("/api/order", span.tags().get("http.path"));
        assertEquals("POST", span.tags().get("http.method"));
        assertEquals(url("/api/order?x=1"), span.tags().get("client.http.path"));
        assertEquals("{\"a\":1}", span.tags().get("client.send.param(客户端传给服务端的参数)"));
        assertEquals(Integer.valueOf(server.getAddress().getPort()), span.remoteEndpoint().port());
        assertEquals("127.0.0.1", span.remoteEndpoint().ipv4());
    }

    @Test
    public void failedCallsCarryTheirErrorTags() throws Exception {
        try {
            restTemplate.getForObject(url("/fail"), String.class);
            fail("a 500 must fail");
        } catch (HttpServerErrorException expected) {
        }
        Span failed = broker.awaitSpan(s -> "/fail(cloud)".equals(s.name()));
        assertEquals("500", failed.tags().get("error"));
        assertEquals("server failed", failed.tags().get("error.detail"));

        try {
            // Port 1 on loopback is expected to refuse the connection, which reaches the
            // interceptor as an IOException.
            restTemplate.getForObject("http://127.0.0.1:1/down", String.class);
            fail("a closed port must fail");
        } catch (Exception expected) {
        }
        Span refused = broker.awaitSpan(s -> "/down(cloud)".equals(s.name()));
        assertTrue(refused.tags().get("error.detail").startsWith("java.net.ConnectException"));
    }

    @Test
    public void callsOnTwoThreadsAtOnceKeepTheirOwnSpans() throws Exception {
        restTemplate.getForObject(url("/outer"), String.class);
        broker.awaitSpan(s -> "/inner(cloud)".equals(s.name()));
        Span outer = broker.awaitSpan(s -> "/outer(cloud)".equals(s.name()));
        // The /inner call on the server thread must not replace the client's /outer span context.
        assertEquals(outer.traceId(), receivedTraceIds.get("/outer"));
    }

    @Test
    public void unsampledCallAfterASampledOneLeavesTheCurrentContext() {
        restTemplate.getForObject(url("/sampled"), String.class);
        CurrentTraceContext current = ZipkinRestTraceHandler.getInstance().getTracing().currentTraceContext();
        // Trace id 1, span id 2, not sampled, set as current around the second call.
        TraceContext unsampled = TraceContext.newBuilder().traceId(1).spanId(2).sampled(false).build();
        try (CurrentTraceContext.Scope scope = current.newScope(unsampled)) {
            restTemplate.getForObject(url("/unsampled"), String.class);
            // The handler must restore the caller's context after an unsampled call rather than
            // leave its own or the earlier sampled one.
            assertEquals(unsampled, current.get());
        }
    }
}
