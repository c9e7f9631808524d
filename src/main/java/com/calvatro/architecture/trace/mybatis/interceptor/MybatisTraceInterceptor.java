/*
 * A MyBatis plugin that wraps each Executor update and query, rebuilds the statement's SQL with
 * its parameter values written in, and hands it to a static chain of trace handlers. Building an
 * instance adds a SkyWalking handler, a Zipkin handler or both to that chain, depending on the
 * configured trace type. intercept calls beforeLog before the statement runs, execErrorLog when it
 * throws, and afterLog in its finally block. A call skips tracing entirely when tracing is off
 * globally, when this instance is disabled, when DB logging is switched off, or when the statement
 * id is in the ignore set read from the plugin properties.
 */
package com.calvatro.architecture.trace.mybatis.interceptor;

import brave.Span;

import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.container.TracerContainer;
import com.calvatro.architecture.trace.mybatis.util.MyBatisSqlUtil;
import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.architecture.trace.switchs.DefaultTraceSwitch;
import com.calvatro.architecture.trace.utils.SqlTraceUtil;
import com.calvatro.architecture.trace.utils.TracePropertiesUtil;
import com.calvatro.architecture.trace.utils.ZipkinSpanUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mybatis: sql打印
 */
@Intercepts({
        // In both signatures argument 0 is the MappedStatement and argument 1 is the parameter
        // object, which the index constants below rely on.
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class MybatisTraceInterceptor implements Interceptor {

        private Logger logger = LoggerFactory.getLogger(this.getClass());

        // Set from the "enabled" property or setEnabled; when false, each call runs the statement
        // with no tracing.
        public boolean enabled = true;
        // Stays null until a non-blank ignoreIds value arrives, so intercept checks it for null
        // before the lookup.
        public Set<String> ignoreSet;

        // Static, so handlers added by any instance's constructor serve every instance of this
        // class.
        protected static TraceHandlerExecutionChain traceHandlerExecutionChain = new TraceHandlerExecutionChain();

        // Positions in Invocation.getArgs() that match the argument lists in the @Signature
        // entries.
        static int MAPPED_STATEMENT_INDEX = 0;
        static int PARAMETER_INDEX = 1;

        // The trace switch and trace type are read once, here; handlers are added only for the
        // types active at construction.
        public MybatisTraceInterceptor() {
                if(TracePropertiesUtil.getTraceEnable()){
                        if(TraceSession.traceTypeContainSkyWalking()) {
                                SkyWalkingSqlTraceInterceptor.init();
                        }

                        if(TraceSession.traceTypeContainZipkin()) {
                                ZipkinSqlTraceInterceptor.init();
                        }
                }
        }

        // Runs in three stages. Preparation rebuilds the SQL and calls beforeLog. Execution
        // reports a failure to execErrorLog and rethrows it. The finally block calls afterLog. An
        // exception during preparation is logged and the statement still runs, so tracing problems
        // don't stop the SQL. On a bypassed call, the statement's own exception is rethrown
        // unchanged.
        @Override
        public Object intercept(Invocation invocation) throws Throwable {

                Object result = null;
                // sql and id stay null if preparation fails before they are assigned, and are then
                // passed to afterLog as null.
                String sql = null;
                String id = null;
                //不做trace时直接执行sql，其异常原样抛出
                boolean bypass = false;

                try{

                        // With global tracing off, the statement runs directly and its result or
                        // exception goes back to MyBatis as is.
                        if(!TracePropertiesUtil.getTraceEnable()) {
                                bypass = true;
                                return invocation.proceed();
                        }

                        //拦截 SQL 获取相关参数
                        final Object[] args = invocation.getArgs();
                        final MappedStatement ms = (MappedStatement) args[MAPPED_STATEMENT_INDEX];
                        final Object parameter = args[PARAMETER_INDEX];
                        // Each ignoreIds entry is compared with this id exactly, after trimming.
                        id = ms.getId();
                        //如果是ignore，走逻辑
                        if (!enabled||!DefaultTraceSwitch.record(LogType.DB)|| (ignoreSet != null && ignoreSet.contains(id)))
                        {
                                bypass = true;
                                return invocation.proceed();
                        }

                        // The bound SQL still holds ? placeholders; the values are filled in below
                        // only for the trace, and the statement itself runs with its normal bound
                        // parameters.
                        final BoundSql boundSql = ms.getBoundSql(parameter);
                        //获取sql
                        sql = boundSql.getSql();
                        // 还原 SQL 参数值
                        List<String> params = MyBatisSqlUtil.getAllParams(ms,boundSql);
                        // The text with values filled in is used only by the handlers, never
                        // executed.
                        sql = SqlTraceUtil.dealPlaceholder(sql, params);

                        // Handlers open their spans here, before proceed, so a span covers the
                        // statement's run time.
                        traceHandlerExecutionChain.beforeLog();

                }catch (Exception e){
                        // Only a bypassed call's proceed can reach here with bypass set, so its
                        // exception belongs to the SQL and must reach the caller.
                        if (bypass) {
                                throw e;
                        }
                        // Any other preparation failure is only logged; execution continues with
                        // whatever sql and id were already set.
                        logger.error(e.getMessage(),e);
                }

                //执行sql开始
                try {
                        result = invocation.proceed();
                }catch (Exception e) {
                        // A failing handler must not hide the SQL error, so the handler's own
                        // exception is logged and the original is still rethrown.
                        try{
                                traceHandlerExecutionChain.execErrorLog(e);
                        }catch (Exception ex){
                                logger.error(ex.getMessage(),ex);
                        }
                        throw e;
                }finally {
                        //如果是没符合，或者关闭了，就不再有任何功能
                        try{
                                // Runs after success and failure alike; for Zipkin this finishes
                                // the span. The result or the SQL's exception stands either way.
                                if(TracePropertiesUtil.getTraceEnable()) {
                                        // Unlike beforeLog, this is reached even when preparation
                                        // failed, so handlers may receive null sql or id.
                                        traceHandlerExecutionChain.afterLog(sql,id);
                                }
                        }catch (Exception e){
                                logger.error(e.getMessage(),e);
                        }
                }
                return result;
        }

        // Tags whichever SkyWalking span is active instead of creating one, so it has nothing to
        // do before the statement runs.
        static class SkyWalkingSqlTraceInterceptor implements TraceHandlerInterceptor {

                /**
                 * A single shared instance; init adds it to the static chain.
                 */
                private static final TraceHandlerInterceptor skyWalkingTraceInterceptor = new SkyWalkingSqlTraceInterceptor();

                public static void init(){
                        traceHandlerExecutionChain.addInterceptor(skyWalkingTraceInterceptor);
                }

                @Override
                public void beforeLog() { }

                @Override
                public void execErrorLog(Exception e) {
                        // Records the failure's full stack trace text as the active span's error.
                        ActiveSpan.error(ExceptionUtils.getStackTrace(e));
                }

                @Override
                public void afterLog(String sql,String id) {
                        // Tags are set once the statement has ended, whether it succeeded or
                        // failed.
                        ActiveSpan.tag("query.sql", sql);
                        ActiveSpan.tag("query.statement.id", id);
                        ActiveSpan.tag("orm", "mybatis");
                }

                @Override
                public void formatSqlError(String sql,Exception e) {
                        // Attaches the stack trace of a failure that occurred while building the
                        // SQL text.
                        ActiveSpan.tag("recordSqlError", ExceptionUtils.getStackTrace(e));
                }


        }


        /**
         * Opens a Brave client span in beforeLog and finishes it in afterLog. One static instance
         * serves every thread, so the span is kept per thread.
         */
        static class ZipkinSqlTraceInterceptor extends TracerContainer implements TraceHandlerInterceptor {

                private static final TraceHandlerInterceptor zipkinTraceInterceptor = new ZipkinSqlTraceInterceptor();

                /**
                 * Holds the span opened by beforeLog until afterLog finishes it. It is overwritten
                 * by the thread's next beforeLog, not removed.
                 */
                private final ThreadLocal<Span> span = new ThreadLocal<>();

                public static void init(){
                        traceHandlerExecutionChain.addInterceptor(zipkinTraceInterceptor);
                }

                @Override
                public void beforeLog() {

                        // Fetches the tracer from the TracerContainer base on first use. If
                        // tracing is still null, tracer stays null, nextSpan then throws a
                        // NullPointerException, and intercept logs it while the statement still
                        // runs.
                        if(tracer==null) {
                                super.initTracerIfNeed();
                                if(tracing != null) {
                                        tracer = tracing.tracer();
                                }
                        }

                        // nextSpan creates a child of the current context if there is one,
                        // otherwise a new root. It is stored before the noop check so later calls
                        // see this statement's span and not one left over from an earlier
                        // statement.
                        Span span = tracer.nextSpan();
                        this.span.set(span);
                        // A noop span is not recorded, so the rest of the setup and every later
                        // handler call are skipped for it.
                        if(!spanCanUse()) return;

                        span.kind(Span.Kind.CLIENT);
                        span.remoteEndpoint(SqlTraceUtil.remoteDbEndpoint(null));

                        span.tag("orm", "mybatis");
                        ZipkinSpanUtil.recordCommonInfo(span, LogType.DB);
                        // The span is started only after it is tagged, just before intercept runs
                        // the statement.
                        span.start();

                }

                @Override
                public void execErrorLog(Exception e) {
                        if(!spanCanUse()) return;
                        // Only marks the span as failed; afterLog, run from intercept's finally
                        // block, still finishes it.
                        ZipkinSpanUtil.onError(span.get(),e);
                }

                @Override
                public void afterLog(String sql,String id) {
                        if(!spanCanUse()) return;
                        Span span = this.span.get();
                        span.tag("query.sql", sql);
                        span.tag("query.statement.id", id);
                        // The span is named after the first word of the SQL, so "select * from t"
                        // becomes "select(db)"; SQL with no space is used whole, without the
                        // suffix.
                        int spaceIndex = sql.indexOf(' ');
                        span.name(spaceIndex == -1 ? sql : sql.substring(0,spaceIndex)+"(db)");
                        span.finish();
                }

                @Override
                public void formatSqlError(String sql,Exception e) {
                        if(!spanCanUse()) return;
                        span.get().tag("recordSqlError", ExceptionUtils.getStackTrace(e));
                }

                /**
                 * True only when this thread holds a span that is not noop; every callback after
                 * beforeLog checks it first.
                 */
                public boolean spanCanUse() {
                        Span span = this.span.get();
                        if(span==null || span.isNoop()) return false;
                        return true;
                }

        }


        // Plugin.wrap returns a proxy only for targets matching an @Signature type, here Executor;
        // other targets come back unchanged.
        @Override
        public Object plugin(Object target) {
                return Plugin.wrap(target, this);
        }

        // A blank or absent "enabled" value leaves the current flag as it is; any text other than
        // "true" (case ignored) disables the plugin.
        @Override
        public void setProperties(Properties properties) {
                String ignoreIds = properties.getProperty("ignoreIds");
                _setIgnoreIds(ignoreIds);

                String effective = properties.getProperty("enabled");
                if (StringUtils.isNotBlank(effective)) {
                        enabled = Boolean.valueOf(effective.trim()).booleanValue();
                }
        }

        // Adds to the existing set rather than replacing it, so repeated calls build up ids. For
        // example, " a.b , c.d" gives {"a.b", "c.d"}, and a token made only of spaces is added as
        // an empty string.
        private void _setIgnoreIds(String ignoreIds) {
                if (StringUtils.isBlank(ignoreIds)) return;

                if (ignoreSet == null) {
                        ignoreSet = new HashSet<>();
                }

                StringTokenizer tokenizer = new StringTokenizer(ignoreIds, ",", false);

                while (tokenizer.hasMoreTokens()) {
                        ignoreSet.add(tokenizer.nextToken().trim());
                }
        }

        public boolean isEnabled() {
                return enabled;
        }

        public void setEnabled(boolean enabled) {
                this.enabled = enabled;
        }

        // Parses the same way as the ignoreIds property, for configuration through setters.
        public void setIgnoreIds(String ignoreIds) {
                _setIgnoreIds(ignoreIds);
        }

}
