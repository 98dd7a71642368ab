/*
 * Returns a random UUID stored through SpUtils under device_uuid: the first call creates and saves
 * it, and later calls parse the saved string.
 */
package com.ralravik.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识：第一次使用时生成，之后一直不变
 */
public class DeviceUuidFactory {

    public static UUID getDeviceUuid(Context context) {
        String uuid = SpUtils.getString(context, "device_uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SpUtils.put("device_uuid", uuid);
        }
        return UUID.fromString(uuid);
    }
}
