package com.telvarix.apex.device;

import android.os.Build;

public class DeviceUtils {

    /**
     * Exact, case-sensitive match; any other product name returns false.
     */
    public static boolean isEmulator() {
        // Emulator images report one of these product names
        return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
    }
}
