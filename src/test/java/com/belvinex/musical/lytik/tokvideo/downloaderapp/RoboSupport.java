package com.belvinex.musical.lytik.tokvideo.downloaderapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinex.stubserver.StubServer;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests and the launcher: the service stand-in, waiting on the main looper, screen texts. */
public final class RoboSupport {
    private RoboSupport() { }

    public static void startServer() {
        StubServer.start();
    }

    /**
     * Stores the service stand-in's config for this app, as the splash would have after the
     * authorization check (features on).
     */
    public static void storeConfig() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + StubServer.PORT + "/app/config?client=" + context.getPackageName());
        try (java.util.Scanner in = new java.util.Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            new com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig(context).config(new org.json.JSONObject(in.next()));
        }
    }

    /** Runs the main looper (its clock included) until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Runs the main looper without moving its clock, letting network answers arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the shown views below root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
