/*
 * Holds the process-wide Brave objects used by the trace senders in static fields: a Kafka span
 * sender, the Tracing, its Tracer and an HttpTracing. When Spring calls setApplicationContext,
 * they are taken from beans. Otherwise getTracing builds a Tracing whose async reporter pulls the
 * sender lazily through getSender. getTracer and getHttpTracing both derive their objects from
 * getTracing under one shared lock.
 */
package com.calvatro.architecture.trace.spring;

import brave.Tracer;
import brave.Tracing;
import brave.http.HttpTracing;

import com.calvatro.architecture.caddy.common.utils.ProjectUtil;
import com.calvatro.architecture.caddy.common.utils.SystemUtil;
import com.calvatro.architecture.trace.utils.TracePropertiesUtil;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import zipkin2.Endpoint;
import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Sender;
import zipkin2.reporter.kafka11.KafkaSender;

/**
 * spring context
 */
public class TraceSpringContext implements ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(TraceSpringContext.class);
    private ApplicationContext applicationContext;
    /**
     * Volatile so that the double-checked creation in getSender publishes the built sender to
     * other threads.
     */
    private static volatile Sender sender;

    private static Tracing tracing;
    private static Tracer tracer;
    private static HttpTracing httpTracing;
    /**
     * 是否被初始化过
     */
    private static AtomicBoolean init = new AtomicBoolean();
    /**
     * Shared by getTracer and getHttpTracing, so lazy creation of the two is serialized.
     */
    private static Lock initLock = new ReentrantLock();

    private static Properties properties = new Properties();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;

        try {
            // Each lookup also searches parent contexts, includes non-singleton beans and skips
            // eager init. If a bean is missing or not unique, Spring throws and the catch below
            // logs it. Fields not yet assigned are then left for lazy creation.
            sender = BeanFactoryUtils.beanOfTypeIncludingAncestors((ListableBeanFactory) applicationContext.getAutowireCapableBeanFactory(), KafkaSender.class, true, false);
            tracing = BeanFactoryUtils.beanOfTypeIncludingAncestors((ListableBeanFactory) applicationContext.getAutowireCapableBeanFactory(), Tracing.class, true, false);
            httpTracing = BeanFactoryUtils.beanOfTypeIncludingAncestors((ListableBeanFactory) applicationContext.getAutowireCapableBeanFactory(), HttpTracing.class, true, false);

            String kafkaAddress = TracePropertiesUtil.get("zipkin.sender.kafka.address",null);
            // With no Kafka address configured, the Spring Tracing is switched to noop. Spans it
            // hands out then carry no data, and ZipkinTraceSender returns early on them.
            if (StringUtils.isBlank(kafkaAddress)) {
                System.out.println("****** 由于未配置kafka地址，Otrace已经被禁用 ******");
                tracing.setNoop(true);
            }
            // Marks initialisation only when every lookup and the address check completed without
            // throwing.
            init.compareAndSet(false, true);

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("  can not init trace context in spring context,error msg is : " + ExceptionUtils.getMessage(e));
            }
        }
    }

    private static Sender getSender() {
        // The unsynchronised read keeps later calls lock-free. The second read under the class
        // lock stops two threads from each building a sender. A sender already supplied by Spring
        // makes the first check false, and it is returned as is.
        if (sender == null) {
            synchronized (TraceSpringContext.class){
                if (sender == null) {
                    try {
                        sender = KafkaSender.newBuilder()
                                .bootstrapServers(TracePropertiesUtil.getKafkaSenderAddress())
                                .topic(TracePropertiesUtil.getKafkaSenderTopic())
                                .build();
                    } catch (Exception e) {
                        logger.error(" KafkaSender create failed ", e);
                        // Rethrown so that the caller sees the creation failure instead of getting
                        // a null sender.
                        throw e;
                    }
                }
            }
        }
        return sender;
    }

    /***
     * Lazily created async reporter backed by the Kafka sender
     */
    private static class SpanReporter{
        /**
         * Holder class: the reporter and its Kafka sender are created only on first access from
         * getTracing(String), not when TraceSpringContext itself loads.
         */
        private static final AsyncReporter<Span> spanReporter = AsyncReporter.create(getSender());
    }

    /**
     * The Tracing taken from Spring, or built earlier, is reused, so a bean made noop stays noop.
     */
    public static Tracing getTracing() {
        return tracing != null ? tracing : getTracing(null);
    }

    /***
     * Use to generate Tracing instance
     */
    public static Tracing getTracing(String applicationName){
        try {
            // A null or empty name falls back to the project name, which is used for both the
            // local service and the endpoint.
            String serviceName = StringUtils.isNotEmpty(applicationName)?applicationName:ProjectUtil.getProjectName();
            // Each call builds a new Tracing and replaces the static field, so later getTracing()
            // calls return this instance.
            tracing = Tracing.newBuilder()
                    .localServiceName(serviceName)
                    .spanReporter(SpanReporter.spanReporter)
                    .endpoint(Endpoint.newBuilder().ip(SystemUtil.getLocalhostIp()).serviceName(serviceName).build())
                    .build();
        } catch (Exception e) {
            logger.error(" otrace create tracing failed ", e);
            // Callers must handle null. getTracer then leaves tracer unset and tries again on its
            // next call.
            return null;
        }
        return tracing;
    }

    public static Tracer getTracer() {
        // Double-checked under initLock, so the first successful call caches tracing.tracer() for
        // all later calls.
        if (tracer == null) {
            try {
                initLock.lock();
                if (tracer == null) {
                    Tracing tracing = getTracing();
                    if (tracing != null) {
                        tracer = tracing.tracer();
                    }
                }
            } catch (Exception e) {
                logger.error("tracer create failed ",e);
                return null;
            } finally {
                initLock.unlock();
            }
        }

        return tracer;
    }

    public static HttpTracing getHttpTracing() {
        if (httpTracing == null) {
            try {
                initLock.lock();
                // The second check under the lock stops a concurrent caller from creating another
                // HttpTracing.
                if (httpTracing == null) {
                    // Uses the same Tracing as getTracer.
                    httpTracing = HttpTracing.create(getTracing());
                }
            } catch (Exception e) {
                logger.error("httpTracing create failed ",e);
                // On failure, null is returned and httpTracing stays unset, so the next call tries
                // again.
                return null;
            } finally {
                initLock.unlock();
            }
        }
        return httpTracing;
    }
}
