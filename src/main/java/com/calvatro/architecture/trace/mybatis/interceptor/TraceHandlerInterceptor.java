/*
 * Callbacks that intercept runs through its chain around each SQL statement: before it runs, when
 * it throws, and after it ends, with the rebuilt SQL and statement id.
 */
package com.calvatro.architecture.trace.mybatis.interceptor;

public interface TraceHandlerInterceptor {

        /**
         * sql执行之前执行
         */
        void beforeLog();

        /**
         * sql执行异常时执行
         */
        void execErrorLog(Exception e);

        /**
         * sql执行之后执行
         */
        void afterLog(String sql,String id);

        /**
         * 拼接异常执行
         */
        void formatSqlError(String sql,Exception e);


}
