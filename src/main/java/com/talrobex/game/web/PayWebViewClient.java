/*
 * Catches WebView navigations whose URI scheme has a registered payment handler and lets that
 * handler launch an external app; every other URL gets the default WebViewClient decision. The
 * constructor fills a scheme-keyed map with four handlers, and shouldOverrideUrlLoading looks up
 * each URL's scheme in it.
 */
package com.talrobex.game.web;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class PayWebViewClient extends WebViewClient {

    /**
     * Keys are the handlers' scheme() values: weixin, alipayqr, alipays and alipay.
     */
    private final Map<String, UrlOverrideHandler> mHandlers = new HashMap<>(4);

    public PayWebViewClient() {
        UrlOverrideHandler.SchemeUrlOverrideHandler weChatPayUrlOverrideHandler = new UrlOverrideHandler.WeChatPayUrlOverrideHandler();
        mHandlers.put(weChatPayUrlOverrideHandler.scheme(), weChatPayUrlOverrideHandler);

        UrlOverrideHandler.SchemeUrlOverrideHandler aliPayQRUrlOverrideHandler = new UrlOverrideHandler.AliPayQRUrlOverrideHandler();
        mHandlers.put(aliPayQRUrlOverrideHandler.scheme(), aliPayQRUrlOverrideHandler);

        UrlOverrideHandler.SchemeUrlOverrideHandler aliPaysUrlOverrideHandler = new UrlOverrideHandler.AliPaysUrlOverrideHandler();
        mHandlers.put(aliPaysUrlOverrideHandler.scheme(), aliPaysUrlOverrideHandler);

        UrlOverrideHandler.SchemeUrlOverrideHandler aliPayUrlOverrideHandler = new UrlOverrideHandler.AliPayUrlOverrideHandler();
        mHandlers.put(aliPayUrlOverrideHandler.scheme(), aliPayUrlOverrideHandler);

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // The lookup is exact and case-sensitive, so "ALIPAY:" does not match. A URL without a
        // scheme gives a null key, which finds no handler.
        UrlOverrideHandler handler = mHandlers.get(uri.getScheme());
        if (handler != null) {
            return handler.overrideUrl(view, uri);
        }
        return superShouldOverrideUrlLoading(view, url);
    }

    /**
     * Lets subclasses fall back to the default decision from their own overrides.
     */
    protected boolean superShouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }
}
