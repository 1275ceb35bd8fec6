/*
 * Checks under Robolectric shadows that the device id is the MD5 of the WiFi MAC followed by the
 * Bluetooth MAC. It also checks that the id is stored under "mid" and stays the same after the MAC
 * changes, and that the hex MD5 keeps leading zeros.
 */
package com.talrobex.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device id, made from what WiFi and Bluetooth read and kept with SDKPreferences. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtil2Test {

    @Test
    public void midIsMadeFromMacsAndKeptOnLaterCalls() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("0b:66:77:88:99:aa");
        // WiFi is turned off before the id is made, and the expected hash below still contains the
        // MAC from the connection info.
        wifi.setWifiEnabled(false);
        assertFalse(WiFi.isEnabled(context));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, WiFi.getState(context));

        String mid = DeviceUtil2.getMid(context);
        assertEquals(Utils.stringTo32LowerCaseMD5("0a:11:22:33:44:550b:66:77:88:99:aa"), mid);
        assertEquals(mid, SDKPreferences.getData(context, "mid"));

        // A new WiFi MAC would hash differently, so getting the same id shows the stored value is
        // returned rather than recomputed.
        shadowOf(info).setMacAddress("0c:00:00:00:00:01");
        assertEquals(mid, DeviceUtil2.getMid(context));
    }

    @Test
    public void md5KeepsLeadingZeros() {
        // The expected digest begins with the byte 0c, so formatting each byte without zero
        // padding would give only 31 characters.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.stringTo32LowerCaseMD5("a"));
    }
}
