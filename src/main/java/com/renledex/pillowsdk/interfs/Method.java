/*
 * Lists the SDK calls. ResultCallback.onResult receives one of these constants with each result,
 * so a single callback can tell which call answered.
 */
package com.renledex.pillowsdk.interfs;

/**
 * Names the SDK call a ResultCallback result belongs to.
 */
public enum Method {
    CONNECT_DEVICE,
    LOGIN,
    LOGOUT,
    GET_DEVICE_ID,
    GET_DEVICE_POWER,
    GET_DEVICE_STATUS,
    GET_DEVICE_VERSION,
    START_COLLECT,
    STOP_COLLECT,
    SEE_REALTIME_DATA,
    CLOSE_REALTIME_DATA,
    SEE_RAW_DATA,
    CLOSE_RAW_DATA,
    CLOSE_LOWPOWER_WARNING,
    QUERY_HISTORY_SUMMARY,
    QUERY_HISTORY_DETAIL,
    SET_ALARM_TIME,
    SET_AUTO_START,
    UPGRADE_FIRMWARE
}
