/*
 * Holds SDK constants: the version, the config file name and the pillow device type code.
 */
package com.renledex.pillowsdk;

public class Constants {
    //SDK CONFIG
    public static final String SDK_VERSION = "1.0.0";
    public static final String CONFIG_FILENAME = "pillowSdkConfig";

    //设备类型
    public static final short DEVICE_TYPE_PILLOW = 3;
}
