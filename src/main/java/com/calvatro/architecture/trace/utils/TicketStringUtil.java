package com.calvatro.architecture.trace.utils;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers for ticket ids.
 */
public class TicketStringUtil {

    /**
     * Left-pads str with padStr up to length, e.g. ("37", 4, "0") gives "0037"; a longer str is
     * returned as it is.
     */
    public static String lPadToFixedLength(String str, int length, String padStr) {
        return StringUtils.leftPad(str, length, padStr);
    }
}
