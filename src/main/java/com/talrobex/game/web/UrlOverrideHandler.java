/*
 * Defines handlers that take over a WebView navigation for a URI and report whether they consumed
 * it. The nested interfaces add a scheme, a host or a path to a handler; only the scheme variant
 * has implementations here. PayUrlOverrideHandler gives the URI to whichever app answers
 * ACTION_VIEW for it, shows its toast when none does, and destroys the WebView either way. The
 * concrete classes only fix the scheme and the toast text.
 */
package com.talrobex.game.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

public interface UrlOverrideHandler {

    String TAG = UrlOverrideHandler.class.getSimpleName();

    boolean overrideUrl(WebView webView, Uri uri);

    interface SchemeUrlOverrideHandler extends UrlOverrideHandler {

        String scheme();

    }

    interface HostUrlOverrideHandler extends UrlOverrideHandler {

        String getHost();

    }

    interface PathUrlOverrideHandler extends UrlOverrideHandler {

        String getPath();

    }

    abstract class BaseSchemeUrlOverrideHandler implements SchemeUrlOverrideHandler {

        private final String scheme;

        protected BaseSchemeUrlOverrideHandler(String scheme) {
            this.scheme = scheme;
        }

        @Override
        public final String scheme() {
            return scheme;
        }

    }

    abstract class PayUrlOverrideHandler extends BaseSchemeUrlOverrideHandler {

        private final String mToast;

        protected PayUrlOverrideHandler(String scheme, String toast) {
            super(scheme);
            mToast = toast;
        }

        @Override
        public boolean overrideUrl(WebView webView, Uri uri) {
            Context context = webView.getContext();
            try {
                Log.d(TAG, "overrideUrl() called with: webView = [" + webView + "], uri = [" + uri + "]");
                // An Activity can start activities in its own task; any other context, such as the
                // application context doPay uses, needs FLAG_ACTIVITY_NEW_TASK.
                if (Activity.class.isInstance(context)) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, mToast, Toast.LENGTH_SHORT).show();
            } finally {
                // Runs whether the launch worked or not, so the WebView cannot be used again once
                // a payment URI has been handled.
                webView.destroy();
            }
            // Returning true stops the WebView from trying to load the payment URI itself.
            return true;
        }
    }

    class WeChatPayUrlOverrideHandler extends PayUrlOverrideHandler {

        public WeChatPayUrlOverrideHandler() {
            super("weixin", "打开微信失败");
        }
    }

    /**
     * Shares the one failure toast among the three alipay schemes; subclasses supply only the
     * scheme.
     */
    abstract class BaseAliPayUrlOverrideHandler extends PayUrlOverrideHandler {

        public BaseAliPayUrlOverrideHandler(String scheme) {
            super(scheme, "打开支付宝失败");
        }
    }

    class AliPayQRUrlOverrideHandler extends BaseAliPayUrlOverrideHandler {

        public AliPayQRUrlOverrideHandler() {
            super("alipayqr");
        }
    }

    class AliPaysUrlOverrideHandler extends BaseAliPayUrlOverrideHandler {

        public AliPaysUrlOverrideHandler() {
            super("alipays");
        }
    }

    class AliPayUrlOverrideHandler extends BaseAliPayUrlOverrideHandler {

        public AliPayUrlOverrideHandler() {
            super("alipay");
        }
    }

}
