/*
 * Writes tags onto the active SkyWalking span around Dubbo calls. It records common environment
 * and thread context, error details taken from exceptions or raw bytes, and request arguments and
 * results. Arguments and results are recorded only when DefaultTraceSwitch allows SOA parameter
 * recording. Tags land on whichever span the SkyWalking toolkit treats as active for the calling
 * thread. Some methods go through tag, which turns a null value into the text "null"; the rest
 * call ActiveSpan.tag directly.
 */
package com.calvatro.architecture.trace.utils;

import com.alibaba.dubbo.rpc.Invocation;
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

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkyWalkingSpanUtil {

    private static final Logger logger = LoggerFactory.getLogger(SkyWalkingSpanUtil.class);

    /**
     * Tags namespace, environment, company and gray-group context on every call. A non-null
     * logType adds its type, MVC adds git build info, and a client-side RpcInvocation adds the
     * generic-call flag; thread info is recorded last.
     */
    public static void recordCommonInfo(Kind kind,LogType logType,Object detail) {
        tag("zkNamespace", ZkUtil.getZkNamespace());
        tag("nsCode", OccPropertiesLoaderUtils.getNamespace());
        tag("envCode", OccPropertiesLoaderUtils.getEnv());
        tag("companyId", String.valueOf(SystemContext.getCompanyId()));
        tag("grayGroup", OdySession.getGrayGroup());
        if(logType != null) {
            tag("logType", String.valueOf(logType.getType()));
        }
        if (LogType.MVC == logType){
            tag("gitBuildVersion", ProjectUtil.getGitBuildVersion());
            tag("gitTag", ProjectUtil.getGitTagVersion());
        }

        // Only client spans whose detail is a Dubbo RpcInvocation record whether the current
        // thread is making a generic call.
        if (detail instanceof RpcInvocation && Kind.CLIENT == kind)  {
            tag("genericCall(是否泛化调用)", String.valueOf(OdySession.genericRpcRequestThread()));
        }

        recordThreadInfo();
    }

    /**
     * Records whether the session marks this thread as async, plus Thread.toString, which gives
     * the thread's name, priority and group.
     */
    public static void recordThreadInfo() {
        if(OdySession.asyncThread()) {
            ActiveSpan.tag("asyncThread", "true");
        } else {
            ActiveSpan.tag("asyncThread", "false");
        }
        ActiveSpan.tag("currentThread",Thread.currentThread().toString());
    }


    /**
     * The message falls back to the exception's simple class name when getMessage is null, so a
     * bare NullPointerException is tagged "NullPointerException"; a null throwable leaves the
     * message null.
     */
    public static void onError(Throwable throwable) {
        String message = null;
        if (throwable != null){
            message = throwable.getMessage();
            if (message == null){
                message = throwable.getClass().getSimpleName();
            }
        }
        // A Dubbo RpcException also carries a numeric code, which is tagged separately.
        if (throwable instanceof RpcException){
            RpcException exception = (RpcException)throwable;
            ActiveSpan.tag("dubbo.error_code", Integer.toString(exception.getCode()));
        }
        // The message tags are skipped when the message is blank, but the stack-trace tag below is
        // still written.
        if (StringUtils.isNotBlank(message)){
            ActiveSpan.tag("error.message",message);
            ActiveSpan.tag("error",message);
        }
        ActiveSpan.tag("error.detail", ExceptionUtils.getStackTrace(throwable));
    }

    /**
     * Variant for errors carried as bytes: code goes into both message tags and the UTF-8 decoded
     * bytes into the detail tag; a null or empty array writes nothing.
     */
    public static void onError(byte[] error,String code) {

        if(error != null && error.length != 0) {
            ActiveSpan.tag("error.message",code);
            ActiveSpan.tag("error",code);
            try {
                ActiveSpan.tag("error.detail", new String(error,"UTF-8") );
            } catch (UnsupportedEncodingException e) {
                // Every JVM must support UTF-8, so this branch is not expected to run.
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Strings are tagged as they are rather than JSON-quoted; any other result is serialized with
     * fastjson.
     */
    public static void recordOutputParam(Object result){
        if (DefaultTraceSwitch.recordParam(LogType.SOA)) {
            try{
                String jsonResult = null;
                if (result instanceof String){
                    jsonResult = (String)result;
                }else{
                    jsonResult = JSON.toJSONString(result);
                }
                ActiveSpan.tag("client.receive.param(客户端接收到服务端返回的结果)", jsonResult);
            }catch (Exception e){
                logger.warn(" can not serialize some dto ",e);
                ActiveSpan.tag("record.output.param.error", ExceptionUtils.getMessage(e));
            }
        }
    }


    /**
     * 记录输入参数
     */
    public static void recordInputParam(Invocation invocation) {
        // Dubbo generic calls go through the method named $invoke, so that name selects the
        // generic argument layout below.
        recordInputParam(invocation.getArguments(), "$invoke".equals(invocation.getMethodName()));
    }

    /**
     * In a generic call, String[] or Object[] arguments are rendered with Arrays.toString, null is
     * tagged as a no-arg method, and any other type only logs an error. An args array shorter than
     * three elements throws, and the catch turns that into an error tag. A normal call serializes
     * the whole array and tags a no-arg marker when it is null or empty.
     */
    public static void recordInputParam(Object[] args, boolean genericRpcCall){
        if (DefaultTraceSwitch.recordParam(LogType.SOA)) {
            try {
                String jsonArgv = null;
                //泛化调用时原始方法调用参数位于 args[2]
                if (genericRpcCall) {
                    if (args[2] != null && (args[2] instanceof String[])) {
                        jsonArgv = Arrays.toString((String[]) args[2]);
                        tag("client.send.param(客户端传给服务端的参数)", jsonArgv);
                    }
                    else if(args[2] == null){
                        tag("client.send.param(客户端传给服务端的参数)", "无参方法");
                    }
                    else if(args[2] instanceof Object[]){
                        tag("client.send.param(客户端传给服务端的参数)", Arrays.toString((Object[]) args[2]));
                    }
                    else{
                        logger.error(" generic call the input params type may not correct");
                    }
                } else {
                    jsonArgv = JSON.toJSONString(args);
                    if(args != null && args.length > 0){
                        tag("client.send.param(客户端传给服务端的参数)", jsonArgv);
                    }else{
                        tag("client.send.param(客户端传给服务端的参数)", "无参方法");
                    }
                }
            } catch (Exception e) {
                logger.warn(" can not serialize some dto ",e);
                tag("record.input.param.error", ExceptionUtils.getMessage(e));
            }
        }
    }

    /**
     * Decodes the bytes as UTF-8 and tags them without consulting the recording switch.
     */
    public static void recordInputParam(byte[] args){
        try{
            ActiveSpan.tag("client.send.param(客户端传给服务端的参数)",new String(args,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only null changes here: String.valueOf gives the text "null", while an empty string stays
     * empty.
     */
    public static final void tag(String tag,String value){
        if(StringUtils.isEmpty(value)){
            value = String.valueOf(value);
        }
        ActiveSpan.tag(tag,value);
    }
}
