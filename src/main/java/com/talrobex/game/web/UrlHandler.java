/*
 * Pairs a URI scheme with a handUri method that reports whether it acted.
 */
package com.talrobex.game.web;

import android.net.Uri;

public interface UrlHandler {

    String scheme();

    boolean handUri(Uri uri);
}
