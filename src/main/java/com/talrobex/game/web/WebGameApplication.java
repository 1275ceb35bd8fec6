/*
 * Initializes HttpUtils with the application object when the process starts, before any activity
 * is created.
 */
package com.talrobex.game.web;

import android.support.multidex.MultiDexApplication;

import com.talrobex.game.api.HttpUtils;

public class WebGameApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        HttpUtils.initialize(this);
    }
}
