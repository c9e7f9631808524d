package com.calvatro.architecture.trace.example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The library's example: an in-process Kafka broker, then Jetty on the port that the system
 * property example.port names (8080 by default) with a DispatcherServlet whose config
 * (example/trace-servlet.xml) registers the trace interceptors. Every span that reaches the zipkin
 * topic is printed; try /hello, /hello?ody_ab_gray_group=g1 and /cloud/hello with B3 headers.
 */
public class TraceExample {

    public static void main(String[] args) throws Exception {
        KafkaBroker broker = KafkaBroker.start();
        Server server = new Server(Integer.getInteger("example.port", 8080));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder servlet = new ServletHolder(new DispatcherServlet());
        servlet.setInitParameter("contextConfigLocation", "classpath:example/trace-servlet.xml");
        context.addServlet(servlet, "/");
        server.setHandler(context);
        server.start();
        System.out.println("example listening on port " + Integer.getInteger("example.port", 8080));
        for (int printed = 0; server.isRunning(); Thread.sleep(200)) {
            while (printed < broker.getSpans().size()) {
                System.out.println("span from kafka: " + broker.getSpans().get(printed++));
            }
        }
    }
}
