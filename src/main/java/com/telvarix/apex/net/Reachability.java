/*
 * Reports whether a Wi-Fi or mobile network is connected. It scans every NetworkInfo that
 * ConnectivityManager lists and stops at the first one that qualifies.
 */
package com.telvarix.apex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvarix.apex.device.DeviceUtils;

public class Reachability {

    private final Context mContext;

    public Reachability(Context inContext) {
        mContext = inContext;
    }

    public boolean isNetworkReachable() {
        boolean result = false;

        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final String[] CONNECTION_TYPES = { "WIFI", "MOBILE" };

        // An empty array leaves the result false.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (hasConnectionType(ni, CONNECTION_TYPES)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Type names are compared case-insensitively, so "wifi" matches "WIFI". On an emulator this
     * returns true for every entry, so isNetworkReachable is true whenever at least one network is
     * listed.
     */
    private boolean hasConnectionType(NetworkInfo inNetworkInfo, String[] inConnectionTypes) {
        // On the emulator every network counts as connected
        boolean result = true;

        if (!DeviceUtils.isEmulator()) {
            result = false;
            for (String connectionType : inConnectionTypes) {
                if (inNetworkInfo.getTypeName().equalsIgnoreCase(connectionType) &&
                    inNetworkInfo.isConnected()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }


}
