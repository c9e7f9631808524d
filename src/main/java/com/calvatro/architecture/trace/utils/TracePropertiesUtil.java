/*
 * Loads the otrace client properties through OccPropertiesLoaderUtils and serves them with
 * defaults. A load is attempted at class init, and each get retries through ensurePropertiesLoaded
 * until a load succeeds or three attempts have failed. After that, whatever Properties object is
 * held stays in place. A value that is blank or still starts with an unresolved ${ placeholder
 * falls back to the caller's default.
 */
package com.calvatro.architecture.trace.utils;

import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class TracePropertiesUtil {

    private static final Logger logger = LoggerFactory.getLogger(TracePropertiesUtil.class);

    private static AtomicBoolean init = new AtomicBoolean();

    private static AtomicInteger failLoadCount = new AtomicInteger(0);

    private static final Integer MAX_FAIL_COUNT = 3;

    private static Properties properties = new Properties();

    static {
        ensurePropertiesLoaded();
    }

    public static void ensurePropertiesLoaded(){
        // compareAndSet lets only one caller load at a time; concurrent callers skip loading and
        // read whatever properties currently holds.
        if (init.compareAndSet(false,true)){
            try{
                properties = OccPropertiesLoaderUtils.getProperties("otrace", "otrace/trace-client/trace-client.properties");
                if (logger.isInfoEnabled()){
                    logger.info(" load otrace client properties return :{}", properties);
                }
                // An empty result is treated as a failure, so it takes the same retry path as a
                // thrown exception.
                if (CollectionUtils.isEmpty(properties)){
                    throw new IllegalStateException(" load occ client properties return empty properties");
                }
            } catch (Exception e){
                logger.error(" load otrace client properties error ",e);
                // 加载失败次数未达上限时允许重新加载
                if (failLoadCount.incrementAndGet() < MAX_FAIL_COUNT){
                    init.set(false);
                }
            }
        }
    }

    public static String get(String key,String defValue){
        ensurePropertiesLoaded();
        String valueFromProperties = properties.getProperty(key);
        if (illegalConfigValue(valueFromProperties)){
            return defValue;
        }
        return valueFromProperties;
    }

    public static String getKafkaSenderTopic() {
        return get("zipkin.sender.kafka.topic","zipkin");
    }

    public static String getKafkaSenderAddress() {
        return get("zipkin.sender.kafka.address","127.0.0.1:9092");
    }

    public static String getTraceVisitFullUrl(){
        return get("trace.show.url","");
    }

    public static String getSkyWalkingTraceVisitFullUrl(){
        return get("skywalking.trace.show.url","");
    }

    /**
     * A missing or placeholder value defaults to "true"; any text other than a case-insensitive
     * "true" yields false.
     */
    public static Boolean getTraceEnable() {
        return Boolean.valueOf(get("trace.enable","true"));
    }

    /**
     * Null, whitespace and text such as "  ${trace.enable}" (after trimming) all count as illegal.
     */
    public static boolean illegalConfigValue(String value){
        if (StringUtils.isBlank(value)){
            return true;
        }
        if (value.trim().startsWith("${")){
            return true;
        }
        return false;
    }


    /**
     * Manual check that sets global.config.path and prints the properties loaded from it.
     */
    public static void main(String[] args) {
        System.setProperty("global.config.path", "C:\\data\\env");
        Properties properties = OccPropertiesLoaderUtils.getProperties("otrace", "otrace/trace-client/trace-client.properties");
        System.out.println("============="+properties);
    }
}
