/*
 * String store backed by the private "sdk_platform_store" preferences file; any exception is
 * swallowed, so getData gives "" and addData does nothing.
 */
package com.talrobex.game.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SDKPreferences {

    public static String getData(Context context, String key){
        String v = "";
        try{
            v = context.getSharedPreferences("sdk_platform_store", Context.MODE_PRIVATE).getString(key, "");
        }catch(Exception e){
        }
        return v;
    }


    public static void addData(Context context, String key, String value){
        try{
            SharedPreferences sp = context.getSharedPreferences("sdk_platform_store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            // apply updates memory at once and writes to disk later, so a following getData
            // already sees the value.
            editor.apply();
        }catch(Exception e){
        }
    }
}
