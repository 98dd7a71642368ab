package com.renledex.pillowsdk.domain;

/**
 * One night's records, one array slot per record.
 */
public class Detail {
    public byte[] breathRate;
    public short[] heartRate;
    public byte[] status;
    public byte[] statusValue;
}
