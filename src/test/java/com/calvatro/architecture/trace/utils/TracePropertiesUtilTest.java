/*
 * Checks how TracePropertiesUtil reads its properties file under the folder named by
 * global.config.path: which values fall back to a default, and how often a missing or empty file
 * is read again. Each test points the property at a new temp folder, loads a fresh copy of the
 * class and calls its static methods by reflection.
 */
package com.calvatro.architecture.trace.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Each case loads its own copy of TracePropertiesUtil, whose settings are read once per class.
 */
public class TracePropertiesUtilTest {

    /**
     * Taken when JUnit builds the test's instance, before folder() overwrites the property, so
     * restore puts back the value the run began with.
     */
    private final String configPath = System.getProperty("global.config.path");

    @After
    public void restore() {
        if (configPath == null) {
            System.clearProperty("global.config.path");
        } else {
            System.setProperty("global.config.path", configPath);
        }
    }

    private static File folder() throws Exception {
        File folder = Files.createTempDirectory("trace-settings").toFile();
        System.setProperty("global.config.path", folder.getAbsolutePath());
        return folder;
    }

    private static void write(File folder, String settings) throws Exception {
        File file = new File(folder, "otrace/trace-client/trace-client.properties");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), settings.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fresh copies of the given classes and their nested classes, whose static blocks run again.
     */
    public static Class<?> fresh(Class<?>... types) throws Exception {
        URL classes = types[0].getProtectionDomain().getCodeSource().getLocation();
        // Child-first for the given classes and their nested ones, which this loader defines from
        // types[0]'s location; every other class comes from the test's loader. findLoadedClass
        // stops the same loader from defining a class twice.
        ClassLoader loader = new URLClassLoader(new URL[]{classes}, TracePropertiesUtilTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (Arrays.stream(types).noneMatch(type -> className.equals(type.getName()) || className.startsWith(type.getName() + "$"))) {
                    return super.loadClass(className, resolve);
                }
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : findClass(className);
            }
        };
        // Passing true initializes the class now, running its static blocks.
        return Class.forName(types[0].getName(), true, loader);
    }

    private static Class<?> freshUtil() throws Exception {
        return fresh(TracePropertiesUtil.class);
    }

    private static Object call(Class<?> util, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every parameter is typed String; with no args the no-argument method is found.
        Arrays.fill(types, String.class);
        return util.getMethod(method, types).invoke(null, args);
    }

    @Test
    public void blankAndPlaceholderValuesFallBackToTheDefault() throws Exception {
        write(folder(), "blank=\nplaceholder=${KAFKA_ADDRESS}\nkept=v\ntrace.enable=yes\nzipkin.sender.kafka.topic=spans\n");
        Class<?> util = freshUtil();
        assertEquals("d", call(util, "get", "blank", "d"));
        assertEquals("d", call(util, "get", "placeholder", "d"));
        assertEquals("d", call(util, "get", "missing", "d"));
        assertEquals("v", call(util, "get", "kept", "d"));
        // yes is not read as true.
        assertEquals(false, call(util, "getTraceEnable"));
        assertEquals("spans", call(util, "getKafkaSenderTopic"));
        // With no address in the file, the built-in one comes back.
        assertEquals("127.0.0.1:9092", call(util, "getKafkaSenderAddress"));
    }

    @Test
    public void missingSettingsAreRetriedAtMostThreeLoads() throws Exception {
        File late = folder();
        // Loaded before any settings file exists, where tracing reads as on.
        Class<?> retried = freshUtil();
        assertEquals(true, call(retried, "getTraceEnable"));
        write(late, "trace.enable=false\n");
        // The file written after loading is seen on the next call.
        assertEquals(false, call(retried, "getTraceEnable"));

        File never = folder();
        Class<?> givenUp = freshUtil();
        write(never, "");
        // The test counts the load and these two calls as the three reads of the empty file; no
        // fourth read follows, so the k written next stays unseen.
        call(givenUp, "get", "k", "d");
        call(givenUp, "get", "k", "d");
        write(never, "k=v\n");
        assertEquals("d", call(givenUp, "get", "k", "d"));
    }
}
