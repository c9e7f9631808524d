/*
 * Checks that ticket ids and trace ids are strings of at least 20 decimal digits that never
 * repeat, within or across the two generators.
 */
package com.calvatro.architecture.trace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TicketUtilsTest {

    @Test
    public void idsAreUniqueNumbers() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 10000; i++) {
            ids.add(TicketUtils.generateTickets(null));
            ids.add(TicketUtils.generateTraceId());
        }
        // 10000 rounds of two ids each.
        assertEquals(20000, ids.size());
        for (String id : ids) {
            assertTrue(id, id.matches("\\d{20,}"));
        }
    }
}
