package com.talrobex.game.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The host's part that a device does and Robolectric does not: the certificate the app was installed with, and a
 * clock that runs while the app's background threads (network, downloads) do real work. Not a test.
 */
public final class Host {

    private Host() {
    }

    /** Gives the installed app the certificate of the build's app key (target/update/app.keystore). */
    public static void installAppCertificate(Context context) throws Exception {
        // The keystore must open with the password "android" and hold the certificate under the
        // alias "app".
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream("target/update/app.keystore")) {
            keyStore.load(in, "android".toCharArray());
        }
        // This replaces the signatures of the running package, so a comparison with a downloaded
        // APK sees the build's app key.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[]{new Signature(keyStore.getCertificate("app").getEncoded())};
    }

    /**
     * Robolectric's package manager can't parse an APK ("Failure to parse package archive"): registers for the file that
     * the app downloads to {@code path} what a device's parser reads from {@code apk}, which the build made as this
     * package with version code 2: its verified v1 signing certificates.
     */
    public static void registerArchive(Context context, File path, File apk) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.versionCode = 2;
        // true opens the JAR with verification.
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                while (in.read() != -1) {
                    // read to the end so that the entry is verified
                }
            }
            // getCertificates gives null until the entry has been read to its end, hence the loop
            // above. An APK without a v1 signature on the manifest also gives null.
            Certificate[] certificates = manifest.getCertificates();
            archive.signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                archive.signatures[i] = new Signature(certificates[i].getEncoded());
            }
        }
        // The archive is keyed by absolute path, so the app must ask about the exact path it
        // downloads to.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(path.getAbsolutePath(), archive);
    }

    /** The text of a dialog's view {@code id}, or "" where the dialog has no such view. */
    public static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }

    /** Runs the main looper and its clock in steps of 50 ms until the condition holds; false after {@code millis}. */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        // Each pass moves the clock by 50 ms, so millis 10_000 gives 201 checks in the loop plus
        // the final one.
        for (long t = 0; t <= millis; t += 50) {
            if (condition.call()) {
                return true;
            }
            // The real 10 ms sleep lets background threads run; idling the looper clock alone does
            // not advance them.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One last check is made because the loop checks before each step.
        return condition.call();
    }
}
