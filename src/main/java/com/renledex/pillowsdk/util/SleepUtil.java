package com.renledex.pillowsdk.util;

import java.util.TimeZone;

public class SleepUtil {

    /**
     * A pillow id is two upper-case letters or digits, a dash and ten letters or digits, for
     * example "AB-1234567890".
     */
    public static boolean checkPillow(String deviceId) {
        return deviceId.matches("[A-Z0-9]{2}-[A-Za-z0-9]{10}");
    }

    /**
     * The phone's current offset from UTC in hours, e.g. 8.0 or 5.5.
     */
    public static float getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }
}
