package com.renledex.pillowsdk.domain;

import java.io.Serializable;

/**
 * A pillow found by a scan. It is passed in intents as a Serializable and stored as JSON.
 */
public class BleDevice implements Serializable {
    public String deviceId;
    public String deviceName;
    public String modelName;
    public String address;
}
