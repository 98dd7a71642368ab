package com.renledex.pillowsdk.domain;

/**
 * One realtime row sent by the device while collecting.
 */
public class RealTimeData {
    public byte breathRate;
    public short heartRate;
    public byte status;
    public int sleepFlag;
    public int wakeFlag;
    public int raw;
    public int breathRaw;
    public int heartRaw;
}
