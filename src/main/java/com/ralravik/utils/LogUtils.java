/*
 * Sends info messages to Android's logcat, tagged with the caller class's simple name, but only
 * while the stage field is DEVELOP; every other stage drops them silently.
 */
package com.ralravik.utils;

import android.util.Log;

/**
 * log工具类
 */
public class LogUtils
{
    /*定义程序当前处在什么应用阶段*/
    public enum APP_STATE
    {
        DEVELOP,//开发阶段
        DEBUG,  //调试阶段
        BATE,   //内测阶段
        RELEASE //正式阶段
    }

    /**
     * Nothing in this class reassigns it, so logging stays on unless this initializer changes.
     */
    private static APP_STATE currentStage = APP_STATE.DEVELOP;

    public static void info(String msg)
    {
        info(LogUtils.class, msg);
    }

    public static void info(Class clazz, String msg)
    {
        // 只在开发阶段输出日志
        switch (currentStage)
        {
            case DEVELOP:
                Log.i(clazz.getSimpleName(), msg);
                break;
            default:
                break;
        }
    }
}
