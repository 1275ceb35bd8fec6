/*
 * Passes a warning and its throwable straight to Android's Log under the given tag.
 */
package com.talrobex.game.utils;

import android.util.Log;

public class LogUtil {

    public static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }
}
