/*
 * A reusable empty string and a zero-length string array for callers that need empty values.
 */
package com.calvatro.architecture.trace.utils;

/**
 * 空对象常量
 */
public class EmptyObjectConstant {

    public static String EMPTY_STRING = "";

    public static String[] EMPTY_STRING_ARRAY = new String[0];
}
