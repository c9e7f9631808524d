/*
 * Replaces iBatis's SqlExecutor so that each single update or query is recorded as a DB trace. A
 * statement is traced when the wrapper is enabled, DefaultTraceSwitch records LogType.DB, and the
 * statement id is not in ignoreSet. In that case executeUpdate and executeQuery build a fresh
 * TraceLogBuilderContainer and render the SQL with its parameter values through getSql. They
 * record the id, SQL, remote endpoint and an orm tag, run the real statement, and finish the trace
 * even when it fails. Every other case, and the batch, procedure and cleanup calls, go straight to
 * the base executor.
 */
package com.calvatro.architecture.trace.ibatis;

import com.ibatis.sqlmap.engine.execution.BatchException;
import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.mapping.parameter.BasicParameterMapping;
import com.ibatis.sqlmap.engine.mapping.parameter.ParameterMapping;
import com.ibatis.sqlmap.engine.mapping.statement.RowHandlerCallback;
import com.ibatis.sqlmap.engine.scope.RequestScope;
import com.ibatis.sqlmap.engine.scope.SessionScope;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.container.TraceLogBuilderContainer;
import com.calvatro.architecture.trace.dto.log.Endpoint;
import com.calvatro.architecture.trace.ibatis.utils.IBatisSqlUtil;
import com.calvatro.architecture.trace.switchs.DefaultTraceSwitch;
import com.calvatro.architecture.trace.utils.SqlTraceUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sql log record.
 *
 * do not support batch
 */
public class SqlExecutorWrapper extends SqlExecutor {

    /**
     * Statement ids to leave untraced; null means none are excluded. The reference is kept as
     * given.
     */
    private Set<String> ignoreSet;
    /**
     * Stays true with the no-arg constructor, so that form traces every statement with no
     * exclusions.
     */
    private boolean enabled = true;

    private static final Logger logger = LoggerFactory.getLogger(SqlExecutorWrapper.class);

    public SqlExecutorWrapper(Set<String> ignoreSet, boolean enabled) {
        this.ignoreSet = ignoreSet;
        this.enabled = enabled;
    }

    public SqlExecutorWrapper() {
    }

    @Override
    public int executeUpdate(RequestScope request, Connection conn, String sql, Object[] parameters) throws SQLException {
        // Read up front because it feeds both the ignoreSet check and container.sql.
        String statementId = request.getStatement().getId();
        if (enabled && DefaultTraceSwitch.record(LogType.DB) && (ignoreSet == null || !ignoreSet.contains(statementId))) {

            // A new container per statement, so builder state never carries over from one
            // statement to the next. Its builders reflect DefaultTraceSwitch at this moment.
            TraceLogBuilderContainer container = new TraceLogBuilderContainer();
            // true marks the call as client side. prepare precedes ignore so each builder has seen
            // the log type before it decides.
            container.prepare(LogType.DB.getType(),true);
            // if your cancel the trace... just return ,donot care context propagation
            if(container.ignore()){
                return super.executeUpdate(request, conn, sql, parameters);
            }

            String fullSql = null;
            try {
                fullSql = getSql(request.getParameterMap().getParameterMappings(), sql, parameters);
                if(logger.isDebugEnabled()){
                    logger.debug(" mappedStatement id :{}  sql is :{}",statementId,fullSql);
                }
            } catch (Exception e) {
                logger.error(" executeUpdate getFullSqlError", e);
                // Rendering problems must not stop the statement: on any Exception the raw SQL,
                // placeholders included, is recorded instead.
                fullSql = sql;
            }

            // Reached only when ignore returned false, so start, sql, remote, tag and finish go
            // just to the builders that remained.
            container.start();
            container.sql(statementId,fullSql);
            container.remote(Endpoint.remoteDbEndpoint(conn));
            container.tag("orm","ibatis");

            int result = 0;
            try {
                result = super.executeUpdate(request, conn, sql, parameters);
            } catch (Throwable e) {
                container.exception(e,true);
                throw e;
            }finally {
                // Runs on success and failure alike, so every started trace is closed.
                container.finish();
            }
            return result;
        }
        // Reached when the wrapper is disabled, DB logging is switched off, or the statement is
        // excluded: plain execution with no container.
        return super.executeUpdate(request, conn, sql, parameters);
    }

    /**
     * Batch calls pass through untraced, as do the procedure and cleanup overrides below.
     */
    @Override
    // not need to impl
    public void addBatch(RequestScope request, Connection conn, String sql, Object[] parameters) throws SQLException {
        super.addBatch(request, conn, sql, parameters);
    }
    @Override
    // not need to impl
    public int executeBatch(SessionScope session) throws SQLException {
        return super.executeBatch(session);
    }

    @Override
    // not need to impl
    public List executeBatchDetailed(SessionScope session) throws SQLException, BatchException {
        return super.executeBatchDetailed(session);
    }

    @Override
    public void executeQuery(RequestScope request, Connection conn, String sql, Object[] parameters, int skipResults, int maxResults, RowHandlerCallback callback) throws SQLException {
        if(Thread.currentThread().getName().contains("http")){
            System.out.print("");
        }
        String statementId = request.getStatement().getId();
        if (enabled && DefaultTraceSwitch.record(LogType.DB) && (ignoreSet == null || !ignoreSet.contains(statementId))) {

            TraceLogBuilderContainer container = new TraceLogBuilderContainer();
            container.prepare(LogType.DB.getType(),true);
            // if your cancel the trace... just return ,donot care context propagation
            if(container.ignore()){
                super.executeQuery(request, conn, sql, parameters, skipResults, maxResults, callback);
                return;
            }

            String fullSql = null;
            try {
                fullSql = getSql(request.getParameterMap().getParameterMappings(), sql, parameters);
            } catch (Throwable e) {
                // Catches Throwable, wider than executeUpdate's Exception, so even an Error while
                // rendering falls back to the raw SQL.
                logger.error(" executeQuery getFullSqlError", e);
                fullSql = sql;
            }

            container.start();
            container.sql(statementId,fullSql);
            container.remote(Endpoint.remoteDbEndpoint(conn));
            container.tag("orm","ibatis");
            // Unlike executeUpdate, queries also record the common info for LogType.DB before
            // running.
            container.recordCommonInfo(LogType.DB);
             try {
                 super.executeQuery(request, conn, sql, parameters, skipResults, maxResults, callback);
             } catch (Throwable e) {
                 container.exception(e,true);
                 throw e;
             }finally {
                 container.finish();
             }
        } else {
            super.executeQuery(request, conn, sql, parameters, skipResults, maxResults, callback);
        }
    }

    @Override
    // not need to impl
    public int executeUpdateProcedure(RequestScope request, Connection conn, String sql, Object[] parameters) throws SQLException {
        return super.executeUpdateProcedure(request, conn, sql, parameters);
    }

    @Override
    // not need to impl
    public void executeQueryProcedure(RequestScope request, Connection conn, String sql, Object[] parameters, int skipResults, int maxResults, RowHandlerCallback callback) throws SQLException {
        super.executeQueryProcedure(request, conn, sql, parameters, skipResults, maxResults, callback);
    }

    //not need to impl
    @Override
    public void cleanup(SessionScope session) {
        super.cleanup(session);
    }

    /**
     * Pairs mapping i with parameters[i] and keeps a rendered value only for mappings that allow
     * input, then hands the list and the SQL to dealPlaceholder. For example, three mappings with
     * the second output-only yield values for parameters 0 and 2. A null mappings array gives an
     * empty list.
     */
    private String getSql(ParameterMapping[] parameterMappings, String sql, Object[] parameters) {
        // One helper instance is shared by all parameters of this statement.
        SqlTraceUtil.ParamResolveHelper helper = new SqlTraceUtil.ParamResolveHelper();
        List<String> params = new ArrayList<>();
        if (parameterMappings != null) {
            for (int i = 0; i < parameterMappings.length; i++) {
                BasicParameterMapping mapping = (BasicParameterMapping) parameterMappings[i];
                if (!mapping.isInputAllowed()) {
                    continue;
                }
                // jdbc type 0 means unset: infer it from the parameter value
                Integer jdbcType = mapping.getJdbcType();
                if (jdbcType.intValue() == 0) {
                    jdbcType = IBatisSqlUtil.getJdbcType(parameters[i]);
                }
                params.add(IBatisSqlUtil.dealJdbcType(jdbcType,parameters[i],helper));
            }
        }
        return IBatisSqlUtil.dealPlaceholder(sql, params);
    }
}
