/*
 * Static helpers: toasts go through ToastTool, the version name is read from the package manager
 * for the app instance, and amounts are formatted with DecimalFormat patterns.
 */
package com.ralravik.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralravik.main.MyApplication;

import java.text.DecimalFormat;

/**
 * 常用工具：提示、版本号、金额格式
 */
public class AppUtils {

    public static void showToast(Context context, String msg) {
        ToastTool.showToast(context, msg);
    }

    public static void showToast(Context context, int resId) {
        ToastTool.showToast(context, resId);
    }

    /**
     * 本应用的版本名
     */
    public static String getVersionName() {
        MyApplication app = MyApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 金额保留两位小数，5 变成 5.00；不是数字的原样返回
     */
    public static String numberFormat(String amount) {
        if (TextUtils.isEmpty(amount)) {
            // Null or empty input is shown as zero rather than returned as is.
            return "0.00";
        }
        try {
            // DecimalFormat rounds half-even, so "12.5" gives 12.50 and "0.125" gives 0.12.
            return new DecimalFormat("0.00").format(Double.parseDouble(amount));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * 保留一位小数，2.345 变成 2.3
     */
    public static String numberFormatOne(double value) {
        // Also half-even: 0.25 gives 0.2 and 1.75 gives 1.8.
        return new DecimalFormat("0.0").format(value);
    }
}
