package com.calvatro.architecture.trace.utils;

import com.calvatro.architecture.trace.dto.log.Endpoint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Renders a statement's parameter values as SQL text and fills them into its placeholders, so a
 * traced statement shows what really ran.
 */
public class SqlTraceUtil {

    /**
     * Per-statement state for rendering values; SimpleDateFormat is not thread-safe, so each
     * statement gets its own.
     */
    public static class ParamResolveHelper {
        private SimpleDateFormat dateFormat;

        /**
         * java.sql dates, times and timestamps in their JDBC escape form, other dates as
         * yyyy-MM-dd HH:mm:ss.
         */
        String format(Object value) {
            if (value.getClass() == Date.class) {
                if (dateFormat == null) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                }
                return dateFormat.format((Date) value);
            }
            return String.valueOf(value);
        }
    }

    /**
     * The java.sql.Types code that fits a value: NULL for null, OTHER for an unknown class.
     */
    public static Integer getJdbcType(Object value) {
        if (value == null) return Types.NULL;
        if (value instanceof String || value instanceof Character) return Types.VARCHAR;
        if (value instanceof Integer) return Types.INTEGER;
        if (value instanceof Long || value instanceof BigInteger) return Types.BIGINT;
        if (value instanceof Short) return Types.SMALLINT;
        if (value instanceof Byte) return Types.TINYINT;
        if (value instanceof Double) return Types.DOUBLE;
        if (value instanceof Float) return Types.FLOAT;
        if (value instanceof BigDecimal) return Types.DECIMAL;
        if (value instanceof Number) return Types.NUMERIC;
        if (value instanceof Boolean) return Types.BOOLEAN;
        if (value instanceof java.sql.Date) return Types.DATE;
        if (value instanceof java.sql.Time) return Types.TIME;
        if (value instanceof Date) return Types.TIMESTAMP;
        return Types.OTHER;
    }

    /**
     * One value as SQL text: null as null, numbers and booleans plain, dates and everything else
     * quoted, with quotes inside doubled.
     */
    public static String dealJdbcType(Integer jdbcType, Object value, ParamResolveHelper helper) {
        if (value == null) {
            return "null";
        }
        switch (jdbcType == null ? Types.OTHER : jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return String.valueOf(value);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "'" + helper.format(value) + "'";
            default:
                return "'" + String.valueOf(value).replace("'", "''") + "'";
        }
    }

    /**
     * Fills each ? in order with the next param; placeholders past the last param stay as they
     * are.
     */
    public static String dealPlaceholder(String sql, List<String> params) {
        if (sql == null || params == null || params.isEmpty()) {
            return sql;
        }
        StringBuilder sb = new StringBuilder(sql.length());
        int next = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '?' && next < params.size()) {
                sb.append(params.get(next++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The database a connection points at, as a Zipkin endpoint; empty for a null connection.
     */
    public static zipkin2.Endpoint remoteDbEndpoint(Connection connection) {
        Endpoint endpoint = Endpoint.remoteDbEndpoint(connection);
        return zipkin2.Endpoint.newBuilder().serviceName(endpoint.serviceName())
                .ip(endpoint.ipv4()).port(endpoint.port()).build();
    }
}
