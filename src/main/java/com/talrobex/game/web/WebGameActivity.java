/*
 * Hosts one web game in a full-screen WebView, taking the URL and requested orientation from the
 * launching intent. onCreate sets up the window, the WebView settings and two JavaScript bridges,
 * loads the URL, and then toggles immersive mode. WebGameViewClient drives the shared loading and
 * error views. A page start shows the spinner, and a reported error swaps the page for the error
 * view once loading finishes. The refresh button hides that view and reloads, and back must be
 * pressed twice within three seconds to leave.
 */
package com.talrobex.game.web;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talrobex.game.utils.Utils;

public class WebGameActivity extends AppCompatActivity {
    private static final String TAG = WebGameActivity.class.getSimpleName();
    private WebView webGameView;
    private View mProgressBar;
    private View mErrorView;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always falls outside the three-second window.
     */
    private long backTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the launcher supplies no orientation extra.
        final int orientation = getIntent().getIntExtra("screen_orientation", 0);
        setRequestedOrientation(orientation);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent bars let the page draw under the status and navigation areas on KitKat
            // and later.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_web_game);
        mProgressBar = findViewById(R.id.loading);
        mErrorView = findViewById(R.id.error);
        // The listener reads webGameView only when clicked, so assigning that field a few lines
        // below is enough. Hiding the error view before reloading lets a successful reload show
        // the page again.
        mErrorView.findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorView.setVisibility(View.GONE);
                webGameView.reload();
            }
        });
        webGameView = findViewById(R.id.game_web_view);
        webGameView.setWebChromeClient(new WebChromeClient());
        webGameView.setWebViewClient(new WebGameViewClient());
        // External answers environment queries from the page, and GameWebView lets the page start
        // a payment.
        webGameView.addJavascriptInterface(new External(), "external");
        webGameView.addJavascriptInterface(new InternalJavaScript(), "GameWebView");

        WebSettings webSetting = webGameView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSavePassword(false);
        webSetting.setSaveFormData(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);

        // A wide viewport with overview mode fits the page's declared viewport width to the
        // screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        // DOM storage and the default cache mode let the game keep local state and reuse cached
        // resources.
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }

        //缓存
        webSetting.setAppCacheEnabled(true);
        //设置Application Caches缓存目录
        webSetting.setAppCachePath(getCacheDir().getAbsolutePath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTP subresources are blocked on HTTPS pages. Pages loaded from file URLs get no
            // access to other files or origins.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowUniversalAccessFromFileURLs(false);
            webSetting.setAllowFileAccessFromFileURLs(false);
        }

        // The extra named game_id is used as the full URL to load, not as an identifier.
        String url = getIntent().getStringExtra("game_id");
        Log.d(TAG, "onCreate: " + url);
        webGameView.loadUrl(url);
        // This runs after loading starts. With the window's flags initially clear, this first
        // toggle turns immersive mode on.
        toggleHideyBar();
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 10000 ms and 12000 ms differ by 2000, which is not over 3000, so the
        // second press exits. Presses 4000 ms apart show the toast again and restart the window.
        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - backTimeMillis > 3000) {
            backTimeMillis = currentTimeMillis;
            Toast.makeText(this, "再次点击退出游戏", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    private void toggleHideyBar() {
        // The current flags are read so that the XORs below flip them. If none are set, every
        // supported one becomes set, and a second call would clear them.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive serves as the marker of the current state. The result only picks
            // which log line is written and does not change the flags applied.
            isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        } else {
            isImmersiveModeEnabled = false;
        }
        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }

        // Hide navigation, fullscreen and sticky immersive mode are toggled together,
        // each only where the platform supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private class WebGameViewClient extends WebViewClient {
        /**
         * Set by onReceivedError and consumed by the next onPageFinished. Clearing it there lets a
         * later successful reload display normally.
         */
        private boolean isLoadError;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            // Made visible first so that a success after an earlier error restores the page that
            // the error branch hid.
            view.setVisibility(View.VISIBLE);
            if (isLoadError) {
                // Stops loading and blanks the WebView so the failed page's content is not left
                // behind the error view.
                view.stopLoading();
                view.clearView();
                view.setVisibility(View.INVISIBLE);
                mErrorView.setVisibility(View.VISIBLE);
                isLoadError = false;
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This only records the failure; the swap to the error view happens in onPageFinished.
            isLoadError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书无效时拒绝加载
            handler.cancel();
        }
    }

    public static class External {

        /**
         * 获取客户端类型
         *
         * @return 客户端类型
         */
        @JavascriptInterface
        public String getClientType() {
            return Utils.getClientType();
        }

        /**
         * 获取应用类型
         *
         * @return 返回应用apptype
         */
        @JavascriptInterface
        public String getAppType() {
            // A fixed value, so every page sees the same app type.
            return "H5APP";
        }
    }


    /**
     * 内部使用的js交互操作类
     */
    public class InternalJavaScript {

        /**
         * 打开支付客户端支付
         *
         * @param url    支付url
         * @param header 支付头信息
         * @param client 支付客户端
         * @return 打开支付客户端结果
         */
        @JavascriptInterface
        public boolean openPay(final String url, final String header, String client) {
            Log.d(TAG, "openPay() called with: url = [" + url + "], header = [" + header + "], client = [" + client + "]");
            // Stays false for an unrecognized client and for a recognized one that is not
            // installed. True only means the payment call was handed to the UI thread, not that
            // paying succeeded.
            boolean result = false;
            final PayMethod payMethod;
            // The client name is matched, ignoring case, against two recognized values, each
            // mapped to a package name and a not-installed message. Any other value returns false
            // and shows no message.
            if ("alipay".equalsIgnoreCase(client)) {
                payMethod = new PayMethod(getApplicationContext(), "com.eg.android.AlipayGphone", "手机未安装支付宝客服端");
            } else if ("weixin".equalsIgnoreCase(client)) {
                payMethod = new PayMethod(getApplicationContext(), "com.tencent.mm", "手机未安装微信客户端");
            } else {
                return result;
            }

            if (payMethod.isInstallClient()) {
                // Bridge methods run off the UI thread, so both the payment launch and the error
                // toast are posted to it. openPay returns before either of them runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payMethod.doPay(url, header);
                    }
                });
                result = true;
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payMethod.toastError();
                    }
                });
            }
            return result;
        }
    }
}
