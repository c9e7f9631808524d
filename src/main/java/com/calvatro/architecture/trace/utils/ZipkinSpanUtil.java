package com.calvatro.architecture.trace.utils;

import brave.Span;

import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.fastjson.JSON;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.common.utils.ProjectUtil;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.architecture.trace.constant.Kind;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.switchs.DefaultTraceSwitch;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Brave counterpart of SkyWalkingSpanUtil: the same tags, written on a given span.
 */
public class ZipkinSpanUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZipkinSpanUtil.class);

    public static Kind kind(Span.Kind kind) {
        if (kind == Span.Kind.CLIENT) return Kind.CLIENT;
        if (kind == Span.Kind.SERVER) return Kind.SERVER;
        return null;
    }

    public static Span.Kind kind(Kind kind) {
        if (kind == Kind.CLIENT) return Span.Kind.CLIENT;
        if (kind == Kind.SERVER) return Span.Kind.SERVER;
        return null;
    }

    public static void recordCommonInfo(Span span, LogType logType) {
        recordCommonInfo(span, null, logType, null);
    }

    /**
     * Tags the span with environment, tenant and gray group. Build info is added only for MVC,
     * and the generic-call flag only for client-side Dubbo invocations.
     */
    public static void recordCommonInfo(Span span, Kind kind, LogType logType, Object detail) {
        tag(span, "zkNamespace", ZkUtil.getZkNamespace());
        tag(span, "nsCode", OccPropertiesLoaderUtils.getNamespace());
        tag(span, "envCode", OccPropertiesLoaderUtils.getEnv());
        tag(span, "companyId", String.valueOf(SystemContext.getCompanyId()));
        tag(span, "grayGroup", OdySession.getGrayGroup());
        if (logType != null) {
            tag(span, "logType", String.valueOf(logType.getType()));
        }
        if (LogType.MVC == logType) {
            tag(span, "gitBuildVersion", ProjectUtil.getGitBuildVersion());
            tag(span, "gitTag", ProjectUtil.getGitTagVersion());
        }
        if (detail instanceof RpcInvocation && Kind.CLIENT == kind) {
            tag(span, "genericCall(是否泛化调用)", String.valueOf(OdySession.genericRpcRequestThread()));
        }
        span.tag("asyncThread", String.valueOf(OdySession.asyncThread()));
        span.tag("currentThread", Thread.currentThread().toString());
    }

    /**
     * The message falls back to the exception's simple class name.
     */
    public static void onError(Span span, Throwable throwable) {
        String message = null;
        if (throwable != null) {
            message = throwable.getMessage();
            if (message == null) {
                message = throwable.getClass().getSimpleName();
            }
        }
        if (throwable instanceof RpcException) {
            span.tag("dubbo.error_code", Integer.toString(((RpcException) throwable).getCode()));
        }
        if (StringUtils.isNotBlank(message)) {
            span.tag("error.message", message);
            span.tag("error", message);
        }
        span.tag("error.detail", ExceptionUtils.getStackTrace(throwable));
    }

    /**
     * Tags only when the error bytes are non-empty: the code as message, the bytes as detail.
     */
    public static void onError(Span span, byte[] error, String code) {
        if (error != null && error.length != 0) {
            tag(span, "error.message", code);
            tag(span, "error", code);
            span.tag("error.detail", new String(error, StandardCharsets.UTF_8));
        }
    }

    /**
     * A null or empty value is tagged as its String.valueOf text, like SkyWalkingSpanUtil.tag.
     */
    public static void tag(Span span, String key, String value) {
        span.tag(key, String.valueOf(value));
    }

    /**
     * The request body sent by a client call; args must be non-null.
     */
    public static void recordInputParam(byte[] args, Span span) {
        span.tag("client.send.param(客户端传给服务端的参数)", new String(args, StandardCharsets.UTF_8));
    }

    /**
     * Runs only when parameter recording is on for SOA. A generic call's original arguments are at
     * args[2]. The tag is the client's sent params, or the server's received params for a SERVER
     * kind.
     */
    public static void recordInputParam(Object[] args, boolean genericRpcCall, Span span, Span.Kind kind) {
        if (!DefaultTraceSwitch.recordParam(LogType.SOA)) {
            return;
        }
        String key = kind == Span.Kind.SERVER ? "server.receive.param" : "client.send.param(客户端传给服务端的参数)";
        try {
            if (genericRpcCall) {
                if (args[2] == null) {
                    tag(span, key, "无参方法");
                } else if (args[2] instanceof Object[]) {
                    tag(span, key, Arrays.toString((Object[]) args[2]));
                } else {
                    logger.error(" generic call the input params type may not correct");
                }
            } else if (args != null && args.length > 0) {
                tag(span, key, JSON.toJSONString(args));
            } else {
                tag(span, key, "无参方法");
            }
        } catch (Exception e) {
            logger.warn(" can not serialize some dto ", e);
            tag(span, "record.input.param.error", ExceptionUtils.getMessage(e));
        }
    }
}
