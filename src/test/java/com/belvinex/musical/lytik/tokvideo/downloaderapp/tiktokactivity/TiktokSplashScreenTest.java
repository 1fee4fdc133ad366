/*
 * Follows the launch screen through its startup sequence: authorization check, terms dialog,
 * storage permission request, loading the app configuration and region, an optional notice, and
 * finally the main screen. Left alone, the check ends in the unauthorized popup, so behindTheCheck
 * calls the splash's Tos method by reflection to begin past it. The last two tests install a local
 * HttpServer that answers by request path, plus a default ProxySelector sending requests for port
 * 18080 to it; restore resets the selector and stops that server. Outcomes are read from
 * TiktokConfig, from the dialog on screen and from the activity Robolectric records as started.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TiktokSplashScreenTest {
    /**
     * Order matters: grant and the denial test pass their results in this same order, write first,
     * then read.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Captured when the test instance is built, before answer replaces the default, so restore can
     * put it back and unrouted URIs still go through it.
     */
    private final ProxySelector system = ProxySelector.getDefault();
    /** Answers by path, for the rules the stand-in's data cannot reach; set per test. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Created only by answer, so it stays null in tests that never call it; restore checks for
     * that.
     */
    private HttpServer answerer;
    private TiktokConfig config;

    @Before
    public void server() {
        RoboSupport.startServer();
        // Built fresh on the application for each test, so stored settings such as the terms flag
        // start from defaults unless a test sets them.
        config = new TiktokConfig(RuntimeEnvironment.getApplication());
    }

    @After
    public void restore() {
        // ProxySelector.setDefault is JVM-wide; without this, later tests would route port 18080
        // to a stopped server.
        ProxySelector.setDefault(system);
        // A delay of 0 stops the server at once without waiting for open exchanges.
        if (answerer != null) answerer.stop(0);
    }

    @Test
    public void launcherEndsAtTheUnauthorizedPopup() {
        Robolectric.buildActivity(TiktokSplashScreen.class).setup();
        // The popup comes up after the splash's startup work rather than during setup, so this
        // waits for it.
        RoboSupport.await(() -> RoboSupport.dialog() != null);
        Dialog dialog = RoboSupport.dialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("This copy of the app is not authorized.", message.getText().toString());
        assertEquals("Exit", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void behindTheCheckTermsConfigRegionNotificationThenMain() {
        TiktokSplashScreen splash = behindTheCheck();
        AlertDialog terms = (AlertDialog) RoboSupport.dialog();
        // The terms are an HTML asset shown in a WebView inside the dialog.
        assertEquals("file:///android_asset/html/tt_tos.html", shadowOf(find(terms.getWindow().getDecorView())).getLastLoadedUrl());
        click(terms);
        // Accepting stores 1 as the terms flag; the splash then asks for both storage permissions
        // with request code 123.
        assertEquals(1, config.getTos());
        assertEquals(123, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        grant(splash);
        // Waiting for a dialog other than the terms one means config and region loading has
        // finished and the notice is up.
        until(() -> RoboSupport.dialog() != null && RoboSupport.dialog() != terms);
        assertTrue(config.features());
        assertEquals("12.4.7", config.ssVersionName());
        assertEquals("VN", config.carrierRegion());
        DisplayMetrics metrics = new DisplayMetrics();
        splash.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The resolution is stored as width*height in pixels of the default display, e.g. a 320 by
        // 470 display gives "320*470".
        assertEquals(metrics.widthPixels + "*" + metrics.heightPixels, config.getResolution());
        AlertDialog note = (AlertDialog) RoboSupport.dialog();
        assertEquals("Welcome to version 2.3.1: downloads now keep their progress.", ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        // Earlier starts are cleared, so the next started activity read is the one the notice's
        // button triggers.
        shadowOf(splash).clearNextStartedActivities();
        click(note);
        assertEquals(TiktokMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void regionFallsBackToIpApiThenUsAndOldNoticesGoStraightToMain() throws IOException {
        // The answers are a config without features, an ipinfo reply with an IP but no country, an
        // ipapi success naming DE, and a notice for version code 230 that must not be shown.
        answer("{\"admob\":{},\"features\":false}", "{\"ip\":\"10.1.1.1\"}", "{\"status\":\"success\",\"countryCode\":\"DE\"}",
                "{\"forVersionCode\":230,\"url\":\"Continue\",\"msg\":\"old\"}");
        // With the terms accepted and storage granted beforehand, the splash moves on to loading
        // with neither dialog.
        config.setTos(1);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        TiktokSplashScreen splash = behindTheCheck();
        // The unauthorized popup beneath is the current dialog; it is still the current one at the
        // end, which shows no notice or error dialog appeared.
        Dialog unauthorized = RoboSupport.dialog();
        until(() -> splash.isFinishing());
        assertEquals("DE", config.carrierRegion());
        assertEquals(TiktokMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertSame(unauthorized, RoboSupport.dialog());

        // ipinfo still gives no country and ipapi now fails, so the region ends as US.
        answers.put("/geo/ipapi", "{\"status\":\"fail\"}");
        TiktokSplashScreen again = behindTheCheck();
        until(() -> again.isFinishing());
        assertEquals("US", config.carrierRegion());
    }

    @Test
    public void deniedStorageAndConfigWithoutAdmobOfferRetry() throws IOException {
        // The config here has features true but no "admob" key, and it must still end in the error
        // dialog below; ipinfo gives FR directly.
        answer("{\"features\":true}", "{\"country\":\"FR\"}", "{}", "{}");
        config.setTos(1);
        TiktokSplashScreen splash = behindTheCheck();
        // Write granted (0), read denied (-1): one denial is enough to bring up the rationale
        // dialog instead of continuing.
        splash.onRequestPermissionsResult(123, STORAGE, new int[]{0, -1});
        AlertDialog storage = (AlertDialog) RoboSupport.dialog();
        assertEquals("Storage permission is needed to save videos.", ((TextView) storage.findViewById(android.R.id.message)).getText().toString());
        Object asked = shadowOf(splash).getLastRequestedPermission();
        click(storage);
        // The dialog's button must issue a new permission request, a different record from the
        // first.
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
        grant(splash);
        until(() -> RoboSupport.dialog() != null && RoboSupport.dialog() != storage);
        AlertDialog error = (AlertDialog) RoboSupport.dialog();
        assertEquals("Could not load the app settings. Please try again.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The rejected config stores nothing: features stays false and the region stays empty, so
        // even the FR answer has not been saved yet.
        assertFalse(config.features());
        assertEquals("", config.carrierRegion());
        // The handler looks up the map on each request, so the corrected config is what the retry
        // receives.
        answers.put("/app/config", "{\"admob\":{},\"features\":true}");
        click(error);
        until(() -> splash.isFinishing());
        assertTrue(config.features());
        assertEquals("FR", config.carrierRegion());
    }

    /**
     * Starts the splash and takes the step after the authorization check. Robolectric's first idle
     * runs the splash's animations to their end, so the unauthorized popup is already up beneath.
     */
    private static TiktokSplashScreen behindTheCheck() {
        TiktokSplashScreen splash = Robolectric.buildActivity(TiktokSplashScreen.class).setup().get();
        // Enters the flow at the terms step, past the authorization check.
        ReflectionHelpers.callInstanceMethod(splash, "Tos");
        return splash;
    }

    private static void click(AlertDialog dialog) {
        // Click handlers and dismissals run through the main looper, so it is idled before the
        // caller checks their effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grant(TiktokSplashScreen splash) {
        // The app-level grant makes later permission checks pass, and the callback with two zeros
        // tells the splash both were granted.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(123, STORAGE, new int[]{0, 0});
    }

    /** Idles the main looper without moving its clock. */
    private static void until(BooleanSupplier condition) {
        // Polls up to 400 times, settling with 25 between checks; the final assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) RoboSupport.settle(25);
        assertTrue(condition.getAsBoolean());
    }

    /** Routes the app's calls to the stand-in's address through a local answerer of config, ipinfo, ipapi, notification. */
    private void answer(String appConfig, String ipinfo, String ipapi, String notification) throws IOException {
        answers.put("/app/config", appConfig);
        answers.put("/geo/ipinfo", ipinfo);
        answers.put("/geo/ipapi", ipapi);
        answers.put("/app/notification", notification);
        // Port 0 lets the system pick a free port; the proxy below uses whatever address was
        // bound.
        answerer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answerer.createContext("/", x -> {
            String body = answers.get(x.getRequestURI().getPath());
            // An unknown path gets 404 with no body, while a known path with an empty body gets
            // 200.
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // In HttpExchange a length of -1 means no body, while 0 would mean a chunked body, so
            // an empty answer is sent as -1.
            x.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
            // Closing the exchange ends the response.
            x.close();
        });
        answerer.start();
        // Through an HTTP proxy the request carries the full URI, but the handler keys on the path
        // alone, so host and port do not matter.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, answerer.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only port 18080 is diverted; every other URI goes to the selector that was in
                // place before.
                return uri.getPort() == 18080 ? Collections.singletonList(proxy) : system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * Returns the first WebView found depth-first under the view, or null.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
