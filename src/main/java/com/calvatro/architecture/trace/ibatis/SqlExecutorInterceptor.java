/*
 * AOP Alliance interceptor that writes the intercepted Method's toString plus " called" to
 * standard output, then proceeds, so the target's return value or exception reaches the caller
 * unchanged.
 */
package com.calvatro.architecture.trace.ibatis;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Prints each intercepted method call and proceeds.
 */
public class SqlExecutorInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        System.out.println(invocation.getMethod() + " called");
        return invocation.proceed();
    }
}
