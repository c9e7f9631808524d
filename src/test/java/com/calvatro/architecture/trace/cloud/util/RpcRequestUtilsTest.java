/*
 * Checks which GET requests RpcRequestUtils.isRpcRequest treats as RPC calls, building each one
 * through a helper that adds the Rpc-Request header only when a value is given.
 */
package com.calvatro.architecture.trace.cloud.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RpcRequestUtilsTest {

    private static boolean isRpc(String path, String header) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        if (header != null) {
            request.addHeader("Rpc-Request", header);
        }
        return RpcRequestUtils.isRpcRequest(request);
    }

    @Test
    public void cloudPathOrTrueHeaderMarksAnRpcRequest() {
        assertTrue(isRpc("/cloud/order", null));
        // An upper-case TRUE header marks the call, while another word such as yes does not.
        assertTrue(isRpc("/order", "TRUE"));
        assertFalse(isRpc("/order", "yes"));
        assertFalse(isRpc("/order", null));
        // A path with cloud only in a later segment does not count; /cloud has to be its first
        // segment, as in /cloud/order.
        assertFalse(isRpc("/api/cloud", null));
    }
}
