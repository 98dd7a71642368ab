/*
 * Holds one public static, non-final String field set to "default".
 */
package com.ralravik.utils;

public class UmUtils {
    public static String DEFAULT = "default";
}
