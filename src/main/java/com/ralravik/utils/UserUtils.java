/*
 * Checks a phone string by regex; matches needs the whole string, so spaces fail.
 */
package com.ralravik.utils;

import android.text.TextUtils;

/**
 * 用户输入校验
 */
public class UserUtils {

    /**
     * 手机号：1 开头的 11 位数字
     */
    public static boolean isMobile(String phone) {
        return !TextUtils.isEmpty(phone) && phone.matches("1\\d{10}");
    }
}
