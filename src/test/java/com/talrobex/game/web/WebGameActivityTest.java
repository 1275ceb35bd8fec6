/*
 * Drives WebGameActivity under Robolectric, started with a game URL and orientation 0. It checks
 * the WebView settings, the loading and error views, back-press handling, the two JavaScript
 * bridges and the pay WebView. A custom WebView shadow records the WebView that last loaded a URL
 * with headers, because openPay creates the pay WebView and the test can reach it no other way.
 * Wallets are faked by installing a bare package with the wallet's name. Pay links are tested by
 * calling the pay client's shouldOverrideUrlLoading directly.
 */
package com.talrobex.game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The game screen, the page bridges, openPay and the pay links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebGameActivityTest.PayWebViewRecorder.class)
public class WebGameActivityTest {
    private static final String GAME_URL = "http://h5.gamecenter.example/game/index?channel=h5center_app&from=androidapp";
    private static final String PAY_URL = "http://pay.gamecenter.example/order?id=7";

    /** Keeps the WebView that last loaded a URL with headers: the pay WebView, which nothing else holds. */
    @Implements(WebView.class)
    public static class PayWebViewRecorder extends ShadowWebView {
        /**
         * Static so the test can read it after openPay returns; only loadUrl with headers sets it.
         */
        static WebView last;
        @RealObject
        private WebView realWebView;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The WebView is recorded before delegating, so ShadowWebView still keeps the last URL
            // and headers as it normally would.
            last = realWebView;
            super.loadUrl(url, headers);
        }
    }

    private Application app;
    private WebGameActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Orientation 0 differs from the value of 1 the splash passes, so the check below shows
        // the extra is applied rather than a fixed default.
        Intent intent = new Intent(app, WebGameActivity.class).putExtra("game_id", GAME_URL).putExtra("screen_orientation", 0);
        activity = Robolectric.buildActivity(WebGameActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.game_web_view);
        // Reset after setup because the field is static and would otherwise still hold a WebView
        // from an earlier test.
        PayWebViewRecorder.last = null;
    }

    private void installWallet(String packageName) {
        // A PackageInfo with only a package name is enough for the shadow package manager to list
        // the package as installed.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(wallet);
    }

    @Test
    public void gameScreenLoadsShowsErrorRefreshesAndLeavesOnSecondBack() {
        assertEquals(GAME_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(0, activity.getRequestedOrientation());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        View loading = activity.findViewById(R.id.loading);
        View error = activity.findViewById(R.id.error);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The client's callbacks are called directly, in the order a page load would call them.
        client.onPageStarted(web, GAME_URL, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(web, GAME_URL);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        // An error followed by page-finished leaves the error view shown and the WebView invisible
        // rather than gone.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", GAME_URL);
        client.onPageFinished(web, GAME_URL);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Refresh hides the error view and reloads the page exactly once.
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        boolean[] cancelled = {false};
        // A null SslError is passed, and the handler must still be cancelled.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // The first back only shows a toast; the second back finishes the activity.
        activity.onBackPressed();
        assertEquals("再次点击退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalBridgeNamesClientAndApp() {
        WebGameActivity.External external = (WebGameActivity.External) shadowOf(web).getJavascriptInterface("external");
        assertEquals("androidapp", external.getClientType());
        assertEquals("H5APP", external.getAppType());
    }

    @Test
    public void openPayLoadsPayUrlOnlyWithWalletInstalled() {
        WebGameActivity.InternalJavaScript page = (WebGameActivity.InternalJavaScript) shadowOf(web).getJavascriptInterface("GameWebView");
        // Without the wallet installed, openPay returns false and creates no pay WebView. The
        // toast is read only after the main looper runs, hence the idle.
        assertFalse(page.openPay(PAY_URL, "{}", "weixin"));
        ShadowLooper.idleMainLooper();
        assertEquals("手机未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // Another pay type also returns false and, like the first, leaves no pay WebView.
        assertFalse(page.openPay(PAY_URL, "{}", "unionpay"));
        assertNull(PayWebViewRecorder.last);

        installWallet("com.eg.android.AlipayGphone");
        // The headers argument is JSON, and its Referer reaches the pay WebView's load as an extra
        // HTTP header.
        assertTrue(page.openPay(PAY_URL, "{\"Referer\":\"http://h5.gamecenter.example\"}", "alipay"));
        ShadowLooper.idleMainLooper();
        ShadowWebView pay = shadowOf(PayWebViewRecorder.last);
        assertEquals(PAY_URL, pay.getLastLoadedUrl());
        assertEquals("http://h5.gamecenter.example", pay.getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(pay.getWebViewClient() instanceof PayWebViewClient);
        WebSettings settings = PayWebViewRecorder.last.getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The pay WebView blocks mixed content and universal access from file URLs, like the game
        // WebView.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void payLinksOpenWalletOrToastAndDestroyPayWebView() {
        installWallet("com.tencent.mm");
        ((WebGameActivity.InternalJavaScript) shadowOf(web).getJavascriptInterface("GameWebView")).openPay(PAY_URL, "{}", "weixin");
        ShadowLooper.idleMainLooper();
        WebView payView = PayWebViewRecorder.last;
        WebViewClient client = shadowOf(payView).getWebViewClient();
        // An https link stays in the pay WebView: returning false lets it load as normal.
        assertFalse(client.shouldOverrideUrlLoading(payView, "https://pay.gamecenter.example/next"));

        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // wallet link below ends in the failure toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(payView, "alipays://platformapi/startapp?appId=1"));
        assertEquals("打开支付宝失败", ShadowToast.getTextOfLatestToast());
        // The pay WebView is destroyed even when opening the wallet fails.
        assertTrue(shadowOf(payView).wasDestroyCalled());

        Uri link = Uri.parse("weixin://wap/pay?prepayid=1");
        ResolveInfo wallet = new ResolveInfo();
        wallet.activityInfo = new android.content.pm.ActivityInfo();
        wallet.activityInfo.packageName = "com.tencent.mm";
        wallet.activityInfo.name = "com.tencent.mm.PayActivity";
        // Registering a resolver for this exact view intent lets the link open under
        // checkActivities.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), wallet);
        assertTrue(client.shouldOverrideUrlLoading(payView, link.toString()));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(link, opened.getData());
        // The link is started from the application context, as getNextStartedActivity on app
        // shows, and such a start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
