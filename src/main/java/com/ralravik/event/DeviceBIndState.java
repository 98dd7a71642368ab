/*
 * Wraps a single public int type, set by the constructor.
 */
package com.ralravik.event;

/**
 * 绑定蓝牙设备
 */

public class DeviceBIndState {
    public int type;

    public DeviceBIndState(int type) {
        this.type = type;
    }
}
