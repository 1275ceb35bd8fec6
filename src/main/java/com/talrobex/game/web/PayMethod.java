/*
 * Opens a payment URL in a WebView that doPay creates but never adds to a layout, and only when
 * the package named at construction is installed. isInstallClient does that check. doPay builds
 * and configures the WebView, turns a JSON object into request headers, and loads the URL.
 * Redirects to payment schemes are then caught by PayWebViewClient. toastError shows the stored
 * message, which callers can use when doPay returns false.
 */
package com.talrobex.game.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.MainThread;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMethod {

    private final Context mContext;
    private final String mPackageName;
    private final String mToast;

    public PayMethod(Context context, String packageName, String toast) {
        mContext = context;
        mPackageName = packageName;
        mToast = toast;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, so the catch path is what
     * normally yields false; a non-null result means the package is installed.
     */
    public boolean isInstallClient() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mPackageName, 0);
            if (packageInfo != null){
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void toastError() {
        Toast.makeText(mContext, mToast, Toast.LENGTH_SHORT).show();
    }

    @MainThread
    public boolean doPay(String url, String headersJson) {
        if (isInstallClient()) {
            // Built on the application context, so PayUrlOverrideHandler sees a non-Activity
            // context and adds FLAG_ACTIVITY_NEW_TASK when it launches the payment app.
            WebView webView = new WebView(mContext.getApplicationContext());
            // Payment-scheme redirects go to the handlers in PayWebViewClient, which destroy this
            // WebView after trying to launch.
            webView.setWebViewClient(new PayWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setSavePassword(false);
            s.setSaveFormData(false);
            s.setDisplayZoomControls(false);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setDomStorageEnabled(true);  //启用 localStorage 和 sessionStorage
            s.setCacheMode(WebSettings.LOAD_DEFAULT); //缓存模式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                s.setMediaPlaybackRequiresUserGesture(false);
            }
            s.setAppCacheEnabled(true); //开启 Application Caches 功能
            s.setAppCachePath(mContext.getCacheDir().getAbsolutePath());  //设置 Application Caches 缓存目录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                s.setAllowUniversalAccessFromFileURLs(false);
            }
            // Each JSON key becomes a header whose value is read as a string by optString. If
            // headersJson is not valid JSON, the constructor throws, the map stays empty, and the
            // URL still loads with no extra headers.
            Map<String, String> headers = new HashMap<>();
            try {
                JSONObject jsonObj = new JSONObject(headersJson);
                Iterator<String> iterator = jsonObj.keys();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    headers.put(key, jsonObj.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            webView.loadUrl(url, headers);

            // true only means the load was started, not that a payment went through; false means
            // the package is not installed.
            return true;
        }
        return false;
    }
}
