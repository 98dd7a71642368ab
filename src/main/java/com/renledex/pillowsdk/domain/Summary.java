package com.renledex.pillowsdk.domain;

/**
 * One night kept by the device: start time in epoch seconds, the phone's UTC offset in hours,
 * number of records, record interval and how the collection stopped.
 */
public class Summary {
    public int startTime;
    public float timezone;
    public int recordCount;
    public short timeStep;
    public byte stopMode;
}
