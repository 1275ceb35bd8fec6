package com.talrobex.game.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part that a device does and Robolectric does not: the certificate the app was installed with, and a
 * clock that runs while the app's background threads (network, downloads) do real work. Not a test.
 */
public final class Host {

    private Host() {
    }

    /** Gives the installed app the certificate of the build's app key (target/update/app.keystore). */
    public static void installAppCertificate(Context context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream("target/update/app.keystore")) {
            keyStore.load(in, "android".toCharArray());
        }
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[]{new Signature(keyStore.getCertificate("app").getEncoded())};
    }

    /** Runs the main looper and its clock in steps of 50 ms until the condition holds; false after {@code millis}. */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        for (long t = 0; t <= millis; t += 50) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.call();
    }
}
