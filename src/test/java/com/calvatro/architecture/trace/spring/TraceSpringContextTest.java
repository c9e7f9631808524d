/*
 * Points global.config.path at an empty folder and loads TraceSpringContext and
 * TracePropertiesUtil through TracePropertiesUtilTest.fresh. It gives the new instance a Spring
 * context holding a KafkaSender, a Tracing and an HttpTracing. With no Kafka address configured,
 * both that Tracing and the class's static tracer must come out noop. The finally block puts the
 * property back for the other tests in the JVM.
 */
package com.calvatro.architecture.trace.spring;

import static org.junit.Assert.assertTrue;

import brave.Tracer;
import brave.Tracing;
import brave.http.HttpTracing;

import com.calvatro.architecture.trace.utils.TracePropertiesUtil;
import com.calvatro.architecture.trace.utils.TracePropertiesUtilTest;

import java.nio.file.Files;

import org.junit.Test;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.StaticApplicationContext;

import zipkin2.reporter.kafka11.KafkaSender;

/**
 * A fresh TraceSpringContext, whose settings set no Kafka address.
 */
public class TraceSpringContextTest {

    @Test
    public void noKafkaAddressLeavesTheStaticTracerNoop() throws Exception {
        // Saved so that it can be restored, since other tests rely on it pointing at the broker's
        // settings.
        String configPath = System.getProperty("global.config.path");
        // An empty folder has no settings file, so no Kafka address is set.
        System.setProperty("global.config.path", Files.createTempDirectory("no-settings").toString());
        Tracing tracing = Tracing.newBuilder().build();
        try {
            // From here on the returned class object is used only by reflection, for both the new
            // instance and getTracer.
            Class<?> context = TracePropertiesUtilTest.fresh(TraceSpringContext.class, TracePropertiesUtil.class);
            StaticApplicationContext spring = new StaticApplicationContext();
            spring.getBeanFactory().registerSingleton("kafkaSender", KafkaSender.create("127.0.0.1:9092"));
            spring.getBeanFactory().registerSingleton("tracing", tracing);
            spring.getBeanFactory().registerSingleton("httpTracing", HttpTracing.create(tracing));
            ((ApplicationContextAware) context.newInstance()).setApplicationContext(spring);

            assertTrue(tracing.isNoop());
            assertTrue(((Tracer) context.getMethod("getTracer").invoke(null)).nextSpan().isNoop());
        } finally {
            tracing.close();
            // The property is cleared if it was unset before, and restored to its old value
            // otherwise.
            if (configPath == null) {
                System.clearProperty("global.config.path");
            } else {
                System.setProperty("global.config.path", configPath);
            }
        }
    }
}
