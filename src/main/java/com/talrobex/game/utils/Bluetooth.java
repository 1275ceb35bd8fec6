/*
 * Reads the default Bluetooth adapter's enabled flag and address. It falls back to false or an
 * empty string when no adapter exists or the call throws, and logs the throwable.
 */
package com.talrobex.game.utils;

import android.bluetooth.BluetoothAdapter;

public class Bluetooth {

    private static final String TAG = "Bluetooth";

    public static boolean isEnabled() {
        // Catches Throwable rather than only Exception, so errors raised by the adapter also end
        // in the fallback.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        } catch (Throwable throwable) {
            LogUtil.w(TAG, throwable);
        }
        return false;
    }


    public static String getMac() {
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba != null) {

                return ba.getAddress();
            }
        } catch (Throwable throwable) {
            LogUtil.w(TAG, throwable);
        }
        return "";
    }

}
