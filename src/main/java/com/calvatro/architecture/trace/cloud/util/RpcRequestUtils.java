package com.calvatro.architecture.trace.cloud.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class RpcRequestUtils {



    public static boolean isRpcRequest(HttpServletRequest request) {
        // a /cloud path prefix or a true Rpc-Request header marks an rpc request
        boolean containsCloudPath = request.getRequestURI().startsWith("/cloud");
        String isRpcRequest = request.getHeader("Rpc-Request");
        // The /cloud prefix alone is enough. Otherwise the header must parse as true,
        // case-insensitively; any other text counts as false.
        return containsCloudPath || StringUtils.isNotEmpty(isRpcRequest) && Boolean.valueOf(isRpcRequest);

    }

}
