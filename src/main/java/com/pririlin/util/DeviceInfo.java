/*
 * Joins the build's manufacturer, model, release and SDK level, giving text like "Maker Phone,
 * Android 9 (SDK 28)".
 */
package com.pririlin.util;

import android.os.Build;

/**
 * One line describing the device, sent with each log.
 */
public final class DeviceInfo {

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }
}
