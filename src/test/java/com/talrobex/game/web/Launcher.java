/*
 * Runs the Launcher test through JUnit from main, so the app starts under Robolectric as it would
 * from a device's launcher. The test installs the app certificate and starts the launch activity.
 * It then polls waitsForUser through Host.runUntil for up to 60 s. Each poll follows any explicit
 * activity start, stops on an intent with no component, and prints a one-line screen description.
 * The fields activity and shown carry the current screen and the last printed line from one poll
 * to the next.
 */
package com.talrobex.game.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: boots Robolectric (the app's host here) with the app's manifest and resources, lets it create
 * WebGameApplication and launch the launcher activity as a device does, runs the clock, and prints what the screen
 * shows as it changes. It clicks nothing and ends once the app waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * The exit status is 0 only when the run had no failures; each failure's trace is printed
     * first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Activity activity;
    private String shown = "";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.installAppCertificate(app);
        activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        boolean waiting = Host.runUntil(this::waitsForUser, 60_000);
        System.out.println(waiting ? "the app waits for the user" : "nothing more happened in 60 s");
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component, so any activity the app starts
        // explicitly can be built. A class that is not an Activity fails at asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private boolean waitsForUser() throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An intent with a component is another screen of the app and is followed. One without a
        // component, such as a view of a downloaded file, leaves the app and ends the polling.
        if (next != null && next.getComponent() != null) {
            activity = start(next);
        } else if (next != null) {
            show("the app opens " + next.getAction() + " " + next.getData() + " (" + next.getType() + ")");
            return true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog counts as waiting only when it has a button view, since only then does
        // it need a click to go on.
        boolean alert = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button) != null;
        StringBuilder screen = new StringBuilder("screen: " + activity.getClass().getSimpleName());
        if (activity instanceof WebGameActivity) {
            screen.append(", orientation ").append(activity.getRequestedOrientation()).append(", game page ")
                    .append(shadowOf((android.webkit.WebView) activity.findViewById(R.id.game_web_view)).getLastLoadedUrl());
        } else if (dialog != null && dialog.isShowing()) {
            screen.append(", dialog [").append(Host.text(dialog, R.id.title)).append("] ").append(Host.text(dialog, R.id.message))
                    .append(alert ? " [" + Host.text(dialog, R.id.button) + "]" : "");
        }
        show(screen.toString());
        // Returns true once the game screen is up or a dialog with a button is showing; either way
        // the app next needs the user.
        return activity instanceof WebGameActivity || alert;
    }

    private void show(String screen) {
        // Printing only on change keeps the 50 ms polls from repeating the same line.
        if (!screen.equals(shown)) {
            System.out.println(screen);
            shown = screen;
        }
    }
}
