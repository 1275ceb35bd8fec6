/*
 * Queries WifiManager through the application context for whether Wi-Fi is enabled, its state code
 * and the connection's MAC address. Each failure is logged and mapped to false, WIFI_STATE_UNKNOWN
 * or an empty string.
 */
package com.talrobex.game.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFi {

    private static final String TAG = "WiFi";

    public static boolean isEnabled(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null manager throws here and lands in the catch, giving false; getState behaves
            // the same way.
            return wifi.isWifiEnabled();

        } catch (Throwable throwable) {
            LogUtil.w(TAG, throwable);
        }
        return false;
    }

    /**
     * Gets WifiManager.getWifiState(), or WIFI_STATE_UNKNOWN on failure.
     */
    public static int getState(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            return wifi.getWifiState();
        } catch (Throwable throwable) {
            LogUtil.w(TAG, throwable);
        }
        return WifiManager.WIFI_STATE_UNKNOWN;
    }

    public static String getMac(Context context) {
        String mac = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Here a null manager is checked rather than left to the catch, and both paths return
            // an empty string.
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return "";
                }
                return wifiInfo.getMacAddress();
            }

            return mac;
        } catch (Throwable throwable) {
            LogUtil.w(TAG, throwable);
        }
        return mac;

    }

}
