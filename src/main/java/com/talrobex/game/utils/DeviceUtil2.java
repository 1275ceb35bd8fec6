package com.talrobex.game.utils;

import android.content.Context;
import android.text.TextUtils;

public class DeviceUtil2 {

    private static final String KEY_MID = "mid";

    /**
     * The device id: made once from the WiFi and Bluetooth MAC addresses, then kept with {@link SDKPreferences}.
     */
    public static String getMid(Context context) {
        String mid = SDKPreferences.getData(context, KEY_MID);
        // The id is made only when nothing is stored. Later calls return the stored value even if
        // the MAC addresses change.
        if (TextUtils.isEmpty(mid)) {
            mid = Utils.stringTo32LowerCaseMD5(WiFi.getMac(context) + Bluetooth.getMac());
            SDKPreferences.addData(context, KEY_MID, mid);
        }
        return mid;
    }
}
