/*
 * Wraps a lambda Callable in a Spring AOP proxy advised by SqlExecutorInterceptor. It then
 * captures System.out to check that the call's method signature is printed and that the target's
 * result still comes back through the proxy.
 */
package com.calvatro.architecture.trace.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class SqlExecutorInterceptorTest {

    @Test
    public void printsEachCallAndReturnsItsResult() throws Exception {
        ProxyFactory factory = new ProxyFactory((Callable<String>) () -> "result");
        factory.addAdvice(new SqlExecutorInterceptor());
        @SuppressWarnings("unchecked")
        Callable<String> proxy = (Callable<String>) factory.getProxy();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed is already in the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("result", proxy.call());
        } finally {
            // Restored in finally so that a failing call does not leave standard output redirected
            // for later tests.
            System.setOut(out);
        }
        // The expected text is Method.toString of Callable.call followed by the word called.
        assertTrue(printed.toString().contains("java.util.concurrent.Callable.call() throws java.lang.Exception called"));
    }
}
