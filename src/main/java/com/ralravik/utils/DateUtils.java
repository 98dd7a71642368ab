/*
 * Supplies the current wall-clock time as epoch milliseconds, either as a long or as its decimal
 * string.
 */
package com.ralravik.utils;

import java.util.Date;

/**
 * 时间工具类
 */
public abstract class DateUtils
{
    /**
     * 获取当前时间
     *
     * @return
     */
    public static long getDate()
    {
        return new Date().getTime();
    }

    /**
     * 获取当前字符串时间
     *
     * @return
     */
    public static String getDateStr()
    {
        return getDate() + "";
    }
}
