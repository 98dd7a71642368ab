/*
 * Builds a request signature by sorting the parameters by key, joining them into one string and
 * hashing it with MD5.
 */
package com.ralravik.utils;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名
 */
public class ParamsUtils {

    /**
     * 参数按键名升序拼成 key=value&...，取其 MD5（小写十六进制）。有的调用方传 HashMap，所以这里自己排序
     */
    public static String stringToMD5(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // Sorting by key makes the signature independent of map order: {b=2, a=1} is hashed as
        // a=1&b=2.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so each byte gives two hex digits; for
                // example, -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
