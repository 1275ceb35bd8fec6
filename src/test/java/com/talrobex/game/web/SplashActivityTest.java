/*
 * Drives SplashActivity under Robolectric with a MockWebServer set as the JVM's HTTP proxy. The
 * app's absolute URLs to the vendor hosts reach the server unchanged, so tests can check them by
 * host, path and query. The dispatcher records the last request per path and picks its answer by
 * path: the update field for the update check, an empty JSON object for the report, and the
 * download field for anything else. Each test sets these before launching. Tests then poll the
 * looper with Host.runUntil until an activity start or a dialog with the expected title appears.
 */
package com.talrobex.game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.talrobex.game.utils.DeviceUtil2;
import com.talrobex.game.utils.Utils;
import com.talrobex.game.widget.WebGameProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The splash's run report, update check and update download, against a local server as the proxy. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String APK_URL = "http://g.game-vendor.example/download/update.apk";

    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by path, so a later request to the same path replaces the earlier one.
     */
    private final Map<String, RecordedRequest> requests = new HashMap<>();
    private MockResponse update;
    private MockResponse download;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = url(request);
                requests.put(url.encodedPath(), request);
                // Every path other than the update check and the report gets download, including
                // the APK URL.
                return url.encodedPath().equals("/cms/h5/update.php") ? update
                        : url.encodedPath().equals("/h5game") ? json("{}") : download;
            }
        });
        server.start();
        // The app's plain-HTTP requests go to the proxy. In a proxied request the request line
        // holds the full URL, which url() parses.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Gives the installed app the build key's certificate, which the test with an APK signed
        // by another key needs in order to tell the two apart.
        Host.installAppCertificate(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** The absolute URL of a request that came through this server as the proxy. */
    private static HttpUrl url(RecordedRequest request) {
        return HttpUrl.get(request.getRequestLine().split(" ")[1]);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Serves the build's APK {@code name} at the download URL, and lets the package manager read it at {@code path}. */
    private void serveApk(String name, File path) throws Exception {
        File apk = new File("target/update", name);
        download = new MockResponse().setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
        // The APK's package info is registered at path, the place the app saves the download,
        // because Robolectric's package manager can't parse the file itself.
        Host.registerArchive(RuntimeEnvironment.getApplication(), path, apk);
    }

    private static File downloads(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private void launch() throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private Intent awaitStartedActivity() throws Exception {
        // Polls for up to 10 s. Inside the loop the next started activity is only peeked, so
        // getNextStartedActivity below can still consume it.
        assertTrue(Host.runUntil(() -> {
            System.gc();
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 10_000));
        return shadowOf(splash).getNextStartedActivity();
    }

    private Dialog awaitDialog(String title) throws Exception {
        assertTrue(Host.runUntil(() -> {
            System.gc();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Matching on the title tells one dialog from the next, because the latest dialog
            // changes as the flow moves on.
            return dialog != null && dialog.isShowing() && title.equals(Host.text(dialog, R.id.title));
        }, 10_000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reportsRunAndOpensGameWhenNoUpdate() throws Exception {
        update = json("{\"code\":0,\"message\":\"ok\"}");
        launch();
        // Only these three flags are masked in, so other visibility bits the activity may set
        // don't fail the check.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, splash.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        Intent game = awaitStartedActivity();

        String mid = DeviceUtil2.getMid(splash);
        HttpUrl report = url(requests.get("/h5game"));
        assertEquals("s.game-vendor.example", report.host());
        // The report query is compared whole, so the parameter order and every value are fixed;
        // modver is the device model.
        assertEquals("type=h5&action=run&channel=h5center_app&appver=1.0&modver=" + android.os.Build.MODEL
                + "&mid=" + mid + "&game=index", report.query());

        HttpUrl check = url(requests.get("/cms/h5/update.php"));
        assertEquals("g.game-vendor.example", check.host());
        assertEquals("com.talrobex.game.web", check.queryParameter("pname"));
        // the sign: MD5 of the other parameters sorted by name, as name=value joined with &
        assertEquals(Utils.stringTo32LowerCaseMD5("mid=" + mid + "&pname=com.talrobex.game.web&version=1"),
                check.queryParameter("sign"));

        assertEquals(WebGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("http://h5.gamecenter.example/game/index?channel=h5center_app&from=androidapp", game.getStringExtra("game_id"));
        assertEquals(1, game.getIntExtra("screen_orientation", -1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensGameWhenUpdateCheckAnswersAnError() throws Exception {
        // A nonzero code is handled like no update: the game still opens and the splash finishes.
        update = json("{\"code\":1,\"message\":\"bad sign\"}");
        launch();
        assertEquals(WebGameActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void downloadsUpdateWithProgressAndOpensInstaller() throws Exception {
        update = json("{\"code\":0,\"data\":{\"downLoadUrl\":\"" + APK_URL + "\"}}");
        File apk = downloads("update.apk");
        serveApk("update.apk", apk);
        launch();
        Dialog dialog = awaitDialog("新版本更新提醒");
        // The update dialog can't be cancelled, so its button is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("立即更新", Host.text(dialog, R.id.button));
        dialog.findViewById(R.id.button).performClick();

        Intent install = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The saved file has the served APK's length, so the whole body was written.
        assertEquals(new File("target/update/update.apk").length(), apk.length());

        // The progress dialog is looked up among every dialog shown, because by now it is no
        // longer showing.
        WebGameProgressDialog progress = (WebGameProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof WebGameProgressDialog).findFirst().get();
        ProgressBar bar = progress.findViewById(R.id.progress);
        // Max and progress both equal the file length, so the bar was sized from the download's
        // length and reached its end.
        assertEquals((int) apk.length(), bar.getMax());
        assertEquals((int) apk.length(), bar.getProgress());
        assertFalse(progress.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deletesApkSignedOtherwiseAndRetries() throws Exception {
        String url = "http://g.game-vendor.example/download?id=2";
        update = json("{\"code\":0,\"data\":{\"downLoadUrl\":\"" + url + "\"}}");
        // For this URL, which ends in no file name, the download is expected under the MD5 of the
        // whole URL followed by .apk.
        File apk = downloads(Utils.stringTo32LowerCaseMD5(url) + ".apk");
        serveApk("update-other.apk", apk);
        launch();
        awaitDialog("新版本更新提醒").findViewById(R.id.button).performClick();
        Dialog retry = awaitDialog("更新文件下载失败");
        // The APK signed with another key is deleted before the retry dialog shows.
        assertFalse(apk.exists());
        assertEquals("重试", Host.text(retry, R.id.button));

        // Serving the right APK at the same path before clicking retry shows that a retry
        // downloads again and then opens the installer.
        serveApk("update.apk", apk);
        retry.findViewById(R.id.button).performClick();
        assertEquals(Intent.ACTION_VIEW, awaitStartedActivity().getAction());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        update = json("{\"code\":0,\"data\":{\"downLoadUrl\":\"" + APK_URL + "\"}}");
        // A 404 counts as a failed download. The retry dialog shows a network message and no
        // activity starts.
        download = new MockResponse().setResponseCode(404);
        launch();
        awaitDialog("新版本更新提醒").findViewById(R.id.button).performClick();
        assertEquals("网络异常,请确认网络状态后重试", Host.text(awaitDialog("更新文件下载失败"), R.id.message));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
    }
}
