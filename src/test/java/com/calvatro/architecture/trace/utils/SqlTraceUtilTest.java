/*
 * Checks how SqlTraceUtil renders single values as SQL text and splices already rendered values
 * into a statement's placeholders.
 */
package com.calvatro.architecture.trace.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SqlTraceUtilTest {

    /**
     * Renders a value as one with no declared JDBC type: its class picks the type, and each call
     * gets a fresh helper.
     */
    private String render(Object value) {
        return SqlTraceUtil.dealJdbcType(SqlTraceUtil.getJdbcType(value), value, new SqlTraceUtil.ParamResolveHelper());
    }

    @Test
    public void rendersValuesByTheirJdbcType() {
        assertEquals("'it''s'", render("it's"));
        assertEquals("42", render(42));
        assertEquals("1.50", render(new BigDecimal("1.50")));
        assertEquals("null", render(null));
        // A Timestamp maps to TIMESTAMP but its class is not exactly java.util.Date, so the helper
        // prints its own toString, which adds the .0 fraction.
        assertEquals("'2024-01-02 03:04:05.0'", render(Timestamp.valueOf("2024-01-02 03:04:05")));
        // A plain Date goes through yyyy-MM-dd HH:mm:ss with no fraction; both sides use the
        // default time zone, so the local time comes back unchanged.
        assertEquals("'2024-01-02 03:04:05'", render(new java.util.Date(Timestamp.valueOf("2024-01-02 03:04:05").getTime())));
        // a declared type wins over the value's class
        assertEquals("'7'", SqlTraceUtil.dealJdbcType(Types.VARCHAR, 7, new SqlTraceUtil.ParamResolveHelper()));
    }

    @Test
    public void fillsPlaceholdersInOrder() {
        assertEquals("select * from t where a = 'x' and b = 2",
                SqlTraceUtil.dealPlaceholder("select * from t where a = ? and b = ?", Arrays.asList("'x'", "2")));
        // placeholders past the last value stay, and a value holding ? or $ is not rescanned
        assertEquals("insert into t values ('a?$1', ?)",
                SqlTraceUtil.dealPlaceholder("insert into t values (?, ?)", Collections.singletonList("'a?$1'")));
    }
}
