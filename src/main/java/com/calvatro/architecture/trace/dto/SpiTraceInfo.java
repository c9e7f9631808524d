/*
 * A plain mutable holder with no checks: a caller fills it through setters and passes it to
 * TraceSender.sendTrace. Fields left unset stay null, and genericRpcCall stays false, so a
 * receiver has to expect a partly filled instance, for example a DB call with no cache fields set.
 * toString lists every field for logging.
 */
package com.calvatro.architecture.trace.dto;

import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;

import java.util.Arrays;

/**
 * One call handed to the SPI trace senders: its type, side, name, times and remote service, and
 * the SOA or cache details that become tags.
 */
public class SpiTraceInfo {

    /**
     * Its getType number, for example 2 for SOA, is what ZipkinSpanUtil writes as the logType tag.
     */
    private LogType logType;
    /**
     * CLIENT or SERVER; null when unset, which ZipkinSpanUtil.kind maps to a null Brave kind.
     */
    private Kind kind;
    private String name;
    /** epoch milliseconds */
    private Long beginTime;
    /** epoch milliseconds */
    private Long endTime;
    private String remoteServiceName;
    /**
     * Null for a call that succeeded; toString prints only the throwable's own toString text, not
     * its stack trace.
     */
    private Throwable throwable;
    private String methodName;
    private String serviceName;
    private String requestHost;
    /** the call's arguments; for a generic call the original ones are at index 2 */
    private Object[] inPermitParamArr;
    /**
     * Tells how to read inPermitParamArr: when true only index 2 holds the arguments, the same
     * pair of inputs that ZipkinSpanUtil.recordInputParam takes.
     */
    private boolean genericRpcCall;
    private String poolName;
    private String cacheKey;
    private String cacheHost;
    private String cacheResult;
    /**
     * Boxed, so an unset company id is null rather than 0.
     */
    private Long cacheCompanyId;

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * Nothing checks endTime against beginTime; both are stored as given.
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getRemoteServiceName() {
        return remoteServiceName;
    }

    public void setRemoteServiceName(String remoteServiceName) {
        this.remoteServiceName = remoteServiceName;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRequestHost() {
        return requestHost;
    }

    public void setRequestHost(String requestHost) {
        this.requestHost = requestHost;
    }

    public Object[] getInPermitParamArr() {
        return inPermitParamArr;
    }

    /**
     * Stores the caller's array itself, not a copy, so later writes to that array show through
     * getInPermitParamArr and toString.
     */
    public void setInPermitParamArr(Object[] inPermitParamArr) {
        this.inPermitParamArr = inPermitParamArr;
    }

    public boolean isGenericRpcCall() {
        return genericRpcCall;
    }

    public void setGenericRpcCall(boolean genericRpcCall) {
        this.genericRpcCall = genericRpcCall;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheHost() {
        return cacheHost;
    }

    public void setCacheHost(String cacheHost) {
        this.cacheHost = cacheHost;
    }

    public String getCacheResult() {
        return cacheResult;
    }

    public void setCacheResult(String cacheResult) {
        this.cacheResult = cacheResult;
    }

    public Long getCacheCompanyId() {
        return cacheCompanyId;
    }

    public void setCacheCompanyId(Long cacheCompanyId) {
        this.cacheCompanyId = cacheCompanyId;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the argument elements rather than the array's identity, and
        // prints null for an unset array; the boxed times print as epoch milliseconds or null.
        return "SpiTraceInfo{" + "logType=" + logType
                + ", kind=" + kind
                + ", name=" + name
                + ", beginTime=" + beginTime
                + ", endTime=" + endTime
                + ", remoteServiceName=" + remoteServiceName
                + ", throwable=" + throwable
                + ", methodName=" + methodName
                + ", serviceName=" + serviceName
                + ", requestHost=" + requestHost
                + ", inPermitParamArr=" + Arrays.toString(inPermitParamArr)
                + ", genericRpcCall=" + genericRpcCall
                + ", poolName=" + poolName
                + ", cacheKey=" + cacheKey
                + ", cacheHost=" + cacheHost
                + ", cacheResult=" + cacheResult
                + ", cacheCompanyId=" + cacheCompanyId + "}";
    }
}
