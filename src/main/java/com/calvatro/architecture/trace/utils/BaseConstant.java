/*
 * Shared constants: millisecond lengths of a minute, hour and day, a control-character word
 * separator, and the name of a system property.
 */
package com.calvatro.architecture.trace.utils;

/**
 * 基础常量
 */
public class BaseConstant {

    public static long MILLISECONDS_OF_ONE_MINUTE = 60 * 1000L;

    public static long MILLISECONDS_OF_ONE_DAY = 24 * 60 * 60 * 1000L;

    public static long MILLISECONDS_OF_ONE_HOUR = 3600 * 1000L;

    /**
     * 使用ASCII控制字符 2 作为分隔符
     */
    public final static String WORD_SEPARATOR = Character.toString((char) 2);


    public final static String SYSTEM_PROPERTY_CONFIG_FILE_PATH = "configFilePath";
}
