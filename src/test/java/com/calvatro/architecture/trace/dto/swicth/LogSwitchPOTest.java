/*
 * Parses switch JSON through LogSwitchPO.getInstance and reads back the root, default and per-pool
 * entries. The second test covers the inputs for which it returns null instead of throwing.
 */
package com.calvatro.architecture.trace.dto.swicth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LogSwitchPOTest {

    @Test
    public void parsesRootDefaultAndPoolEntries() {
        String json = "{\"rootSwitch\":{\"recordSwitch\":true,\"recordParam\":false,\"maxParamLength\":100},"
                + "\"defaultSwitch\":{\"recordSwitch\":false},"
                + "\"poolSwitch\":{\"pool-a\":{\"recordSwitch\":true,\"recordParam\":true}}}";
        // The JSON gives maxParamLength only on the root and recordParam false on the root, so
        // each assertion below can be traced to one entry.
        LogSwitchPO po = LogSwitchPO.getInstance(json.getBytes(StandardCharsets.UTF_8));
        assertFalse(po.getRootSwitch().recordParam());
        assertEquals(Integer.valueOf(100), po.getRootSwitch().getMaxParamLength());
        // recordLog reflects the recordSwitch value, which is false in the default entry.
        assertFalse(po.getDefaultSwitch().recordLog());
        // contain looks only at keys of the poolSwitch map, so pool-b, which is absent, gives
        // false.
        assertTrue(po.contain("pool-a"));
        assertFalse(po.contain("pool-b"));
        assertTrue(po.getPoolSwitch().get("pool-a").recordParam());
    }

    @Test
    public void emptyOrUnreadableDataGivesNull() {
        // A null array, an empty array and bytes that are not JSON all give null.
        assertNull(LogSwitchPO.getInstance(null));
        assertNull(LogSwitchPO.getInstance(new byte[0]));
        assertNull(LogSwitchPO.getInstance("not json".getBytes(StandardCharsets.UTF_8)));
    }
}
