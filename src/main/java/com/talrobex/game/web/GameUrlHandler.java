/*
 * Claims the "game" URI scheme but declines every URI: handUri returns false whatever it is given.
 */
package com.talrobex.game.web;

import android.net.Uri;

public class GameUrlHandler implements UrlHandler {
    @Override
    public String scheme() {
        return "game";
    }

    @Override
    public boolean handUri(Uri uri) {
        return false;
    }
}
