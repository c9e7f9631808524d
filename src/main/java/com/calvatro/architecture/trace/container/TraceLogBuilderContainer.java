/*
 * Fans each logging step out to a list of LogBuilder delegates, so one object drives several trace
 * outputs at once. The default constructor picks the delegates from DefaultTraceSwitch: a
 * ClientBizLogBuilder when inCompanyStatus is true and a SpanLogBuilder when zipkinJarIn is true,
 * so the list holds zero, one or two builders. SqlExecutorWrapper creates one container per
 * statement and calls prepare, then ignore, then start, the recording methods and finish. Because
 * ignore prunes the list, the later steps reach only the builders that chose to record.
 */
package com.calvatro.architecture.trace.container;

import com.calvatro.architecture.trace.builder.ClientBizLogBuilder;
import com.calvatro.architecture.trace.builder.LogBuilder;
import com.calvatro.architecture.trace.builder.SpanLogBuilder;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.log.Endpoint;
import com.calvatro.architecture.trace.switchs.DefaultTraceSwitch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceLogBuilderContainer implements LogBuilder{

    private static final Logger logger = LoggerFactory.getLogger(TraceLogBuilderContainer.class);

    /**
     * Delegates in insertion order. Every fan-out method calls them in this order, and ignore and
     * destroy shrink the list.
     */
    private List<LogBuilder> logBuilders = new ArrayList<LogBuilder>();

    public TraceLogBuilderContainer() {
        if(DefaultTraceSwitch.inCompanyStatus()){
            logBuilders.add(new ClientBizLogBuilder());
        }
        if(DefaultTraceSwitch.zipkinJarIn()){
            logBuilders.add(new SpanLogBuilder());
        }
     }

    /**
     * Copies the given builders rather than keeping the caller's list, so ignore's removals never
     * touch that list. A null argument throws NullPointerException from addAll.
     */
    public TraceLogBuilderContainer(List<LogBuilder> logBuilders) {
        this.logBuilders.addAll(logBuilders);
    }

    // drops every builder that ignores; true only if all of them ignore
    @Override
    public boolean ignore() {
        // Starts true, so an empty list reports ignore. For example, with both switches off the
        // container has no builders and the caller runs the statement untraced.
        boolean all = true;
        // An explicit Iterator is needed because removing inside a for-each loop would throw
        // ConcurrentModificationException.
        for (Iterator<LogBuilder> iterator = logBuilders.iterator();iterator.hasNext();) {
            LogBuilder logBuilder = iterator.next();
            if(logBuilder.ignore()){
                iterator.remove();
            }else{
               all = false;
            }
        }
        return all;
    }

    /**
     * @param logType see LogType constant
     */
    @Override
    public void prepare(int logType,boolean isAsClient) {
        // In the callers shown this runs before ignore, so every builder, including those about to
        // be pruned, receives the log type and the client flag.
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.prepare(logType,isAsClient);
        }
    }

    @Override
    public void start() {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.start();
        }
    }

    @Override
    public void remote(Endpoint endpoint) {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.remote(endpoint);
        }
    }

    @Override
    public void tag(String key, String value) {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.tag(key,value);
        }
    }

    @Override
    public void exception(Throwable e,boolean fullException) {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.exception(e,fullException);
        }
    }

    @Override
    public void sql(String statementId,String sql) {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.sql(statementId,sql);
        }
    }

    @Override
    public void finish() {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.finish();
        }
    }

    @Override
    public Object build() {
        // Returns null; the container produces no log object of its own.
        return null;
    }

    @Override
    public void result(Object result) {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.result(result);
        }
    }

    /**
     *
     * @param logType see LogType constant
     */
    @Override
    public void recordCommonInfo(LogType logType) {
        for (LogBuilder logBuilder : logBuilders) {
            logBuilder.recordCommonInfo(logType);
        }
    }

    public void destroy() {
        // After this, every fan-out call reaches no builder and ignore returns true.
        logBuilders.clear();
    }
}
