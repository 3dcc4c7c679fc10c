package com.ixderex.android.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixderex.tmead.util.DeviceInfo;

/**
 * The device id sent with requests: the one the app handed to SDKEngine.init, else the phone's own.
 */
public class DeviceId {

    private static String sDeviceId;

    public static void setDeviceId(String deviceId) {
        sDeviceId = deviceId;
    }

    public static String getIMEI(Context context) {
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }
        String id = DeviceInfo.getDeviceId2(context);
        return null == id ? "" : id;
    }
}
