/*
 * Shows a splash screen in immersive mode and reports an app run. Two seconds later it asks the
 * server whether a newer build exists. With no update, or on any error, it opens WebGameActivity
 * with a game URL built from BuildConfig and finishes. With an update, a non-cancelable dialog's
 * single button downloads the APK with a progress dialog. The file goes to the package installer
 * only if its package name and signature set match this app; otherwise it is deleted and a retry
 * dialog appears.
 */
package com.talrobex.game.web;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.talrobex.game.api.ApiError;
import com.talrobex.game.api.ApiResponse;
import com.talrobex.game.api.FileDownLoadTask;
import com.talrobex.game.api.HttpUtils;
import com.talrobex.game.entity.VersionEntity;
import com.talrobex.game.utils.DeviceUtil2;
import com.talrobex.game.utils.Utils;
import com.talrobex.game.widget.WebGameAlertDialog;
import com.talrobex.game.widget.WebGameDialog;
import com.talrobex.game.widget.WebGameProgressDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    // FileDownLoadTask holds its listener weakly: the splash keeps it for the download's length
    private ProgressChangedListener progressChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        toggleHideyBar();

        // Handler() binds to the main looper here, so checkUpdate runs on the UI thread after 2000
        // ms; report() is sent at once and does not wait for it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 2000);
        report();
    }

    private void report() {
        // Fire-and-forget: every observer callback is empty, so a failed report changes nothing on
        // screen.
        HttpUtils.getInstance().getReportApi().report("h5", "run", BuildConfig.CHANNEL, BuildConfig.VERSION_NAME, Build.MODEL, DeviceUtil2.getMid(this), BuildConfig.GAME_ID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    private void checkUpdate() {
        // subscribeOn applies wherever it sits in the chain, so the request and the map step run
        // on the io scheduler while the Observer callbacks run on the main thread.
        HttpUtils.getInstance().getApi().checkUpdate(getPackageName(), BuildConfig.VERSION_CODE)
                .map(new Func1<ApiResponse<VersionEntity>, VersionEntity>() {
                    @Override
                    public VersionEntity call(ApiResponse<VersionEntity> apiResponse) {
                        Log.d(TAG, "call() called with: response = [" + apiResponse + "]");
                        // A non-zero code becomes an ApiError, which skips onNext and ends in
                        // onError, so the game still opens.
                        if (apiResponse.getCode() != 0) {
                            throw new ApiError(apiResponse.getMessage(), apiResponse);
                        }
                        return apiResponse.getData();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<VersionEntity>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError() called with: e = [" + e + "]");
                        // Any failure, whether network or ApiError, falls back to opening the game
                        // rather than holding the user on the splash.
                        navigateToGame();
                    }

                    @Override
                    public void onNext(final VersionEntity versionEntity) {
                        Log.d(TAG, "onNext() called with: versionEntity = [" + versionEntity + "]");
                        // RxJava 1 lets a null item through, so null data from the map step
                        // arrives here and means there is no update.
                        if (versionEntity == null) {
                            navigateToGame();
                        } else {
                            WebGameAlertDialog dialog = new WebGameAlertDialog(SplashActivity.this);
                            dialog.setTitle("新版本更新提醒");
                            dialog.setMessage("检测到新版本可用，是否立即更新");
                            dialog.setButton("立即更新", new WebGameAlertDialog.OnClickListener() {
                                @Override
                                public void onClick(WebGameDialog dlg) {
                                    dlg.dismiss();
                                    downLoadApk(versionEntity.getDownLoadUrl());
                                }
                            });
                            // Not cancelable and with one button, so from this dialog the only way
                            // forward is to download the update.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                });

    }

    /**
     * 下载版本
     *
     * @param url 下载链接
     */
    private void downLoadApk(String url) {
        // Every call, retries included, makes a fresh task and a fresh listener and replaces the
        // one held in the field.
        FileDownLoadTask fileDownLoadTask = new FileDownLoadTask();
        fileDownLoadTask.setProgressChangedListener(progressChangedListener = new ProgressChangedListener(url));
        fileDownLoadTask.execute(url, new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getFileName(url)).getAbsolutePath());
    }

    @NonNull
    private String getFileName(String url) {
        // A URL ending in ".apk" keeps its text after the last slash, for example
        // ".../dl/game.apk" gives "game.apk". Any other URL, including one with a query after
        // ".apk", is named by Utils.stringTo32LowerCaseMD5(url) plus ".apk", so the same URL
        // always maps to the same file.
        return url.endsWith(".apk") ? url.substring(url.lastIndexOf("/") + 1) : Utils.stringTo32LowerCaseMD5(url) + ".apk";
    }

    private boolean isSignedLikeThisApp(String path) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse as a package; that case,
        // missing signatures, or a different package name all reject the file.
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so order is ignored, but the archive must carry exactly the
            // installed signatures. For example, installed {A} against archive {A, B} fails.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void navigateToGame() {
        // DOMAIN is joined to GAME_ID with no separator, so DOMAIN must end in a slash. channel
        // and from follow as query parameters. finish() then removes the splash, so Back from the
        // game does not return here.
        startActivity(
                new Intent(this, WebGameActivity.class)
                        .putExtra("game_id", String.format("%s%s?channel=%s&from=%s", BuildConfig.DOMAIN, BuildConfig.GAME_ID, BuildConfig.CHANNEL, BuildConfig.FROM))
                        .putExtra("screen_orientation", getGameScreenOrientation())
        );
        finish();
    }

    private int getGameScreenOrientation() {
        return BuildConfig.SCREEN_ORIENTATION;
    }

    /**
     * Reached for an empty result path or a rejected signature; the retry button downloads the
     * same URL again through downLoadApk.
     */
    private void downLoadApkFailed(final String url) {
        Log.d(TAG, "downLoadApkFailed() called with: url = [" + url + "]");
        WebGameAlertDialog dialog = new WebGameAlertDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("更新文件下载失败");
        dialog.setMessage("网络异常,请确认网络状态后重试");
        dialog.setButton("重试", new WebGameAlertDialog.OnClickListener() {
            @Override
            public void onClick(WebGameDialog dlg) {
                dlg.dismiss();
                downLoadApk(url);
            }
        });
        dialog.show();
    }

    private class ProgressChangedListener implements FileDownLoadTask.FileDownLoadListener {

        private final String url;
        /**
         * Created in onPreExecute. onProgress checks it for null, but onResult needs onPreExecute
         * to have run first.
         */
        private WebGameProgressDialog progressDialog;

        private ProgressChangedListener(String url) {
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            Log.d(TAG, "onPreExecute() called");
            progressDialog = new WebGameProgressDialog(SplashActivity.this);
            progressDialog.setTitle("下载更新文件");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onProgress(long total, long current) {
            Log.d(TAG, "onProgress() called with: total = [" + total + "], current = [" + current + "]");
            if (progressDialog != null) {
                // Both longs are narrowed to int for the dialog; for files under Integer.MAX_VALUE
                // bytes the bar's ratio stays exact.
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }
        }

        @Override
        public void onResult(String path) {
            progressDialog.dismiss();
            // A non-empty path that fails isSignedLikeThisApp is deleted and offered for retry. A
            // matching file goes to the installer. An empty or null path counts as a failed
            // download.
            if (!TextUtils.isEmpty(path) && !isSignedLikeThisApp(path)) {
                Log.d(TAG, "onResult() signature mismatch: path = [" + path + "]");
                new File(path).delete();
                downLoadApkFailed(url);
            } else if (!TextUtils.isEmpty(path)) {
                Log.d(TAG, "onResult() called with: path = [" + path + "]");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // A file URI with the package-archive MIME type asks the system installer to open
                // the APK, and the splash then finishes.
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                startActivity(intent);
                finish();
            } else {
                downLoadApkFailed(url);
            }
        }
    }

    /**
     * XOR flips the hide-navigation, fullscreen and sticky-immersive flags from their current
     * state. The call from onCreate, when none are set, turns them all on (only the first two
     * below KitKat); a second call would turn them off again.
     */
    public void toggleHideyBar() {

        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive counts as on when OR-ing in the sticky flag leaves the value unchanged,
            // meaning the flag is already set; the result only picks the log message.
            isImmersiveModeEnabled =
                    ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        }
        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode: Backward compatible to KitKat (API 19).
        // This flag only augments the behavior of HIDE_NAVIGATION and FLAG_FULLSCREEN,
        // so all three flags are toggled together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}
