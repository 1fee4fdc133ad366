/*
 * Drives the URL entry screen against the local server that RoboSupport starts: each case types
 * text into the box, presses the fetch button, then reads the activity that starts or the toast or
 * dialog that shows. Short links over HTTP and HTTPS, prefixed ids and share links each open
 * either the video viewer or the user screen. Any other input must toast an error and start
 * nothing.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TiktokAddUrlTest {
    /**
     * Plain-HTTP base of the local server; host-like paths are appended to it, as in
     * shortLinkOpensItsVideo.
     */
    private static final String LINK = "http://127.0.0.1:18080/";
    /**
     * Every user form in the id test must yield this id as the aweme_id extra.
     */
    private static final String USER = "6804120937718252545";
    private TiktokAddUrl screen;

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    @Test
    public void shortLinkOpensItsVideo() throws Exception {
        start();
        Intent video = submit(LINK + "vm.tiktok.com/ZSd4nc3");
        assertEquals(TiktokViewVideo.class.getName(), video.getComponent().getClassName());
        assertEquals("7245810392751000101", new JSONObject(video.getStringExtra("json")).getString("aweme_id"));
    }

    @Test
    public void secureShortLinkOpensItsVideo() throws Exception {
        // Points the JVM's default trust store at the server's PKCS#12 file so the HTTPS request
        // to TLS_PORT is accepted; the finally block clears both properties so later tests run
        // without them.
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/data/tls.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        try {
            start();
            Intent video = submit("https://127.0.0.1:" + StubServer.TLS_PORT + "/vm.tiktok.com/ZSn00dl");
            assertEquals("7245810392751000102", new JSONObject(video.getStringExtra("json")).getString("aweme_id"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void idsAndShareLinksOpenTheirScreensAndAnythingElseIsInvalid() throws Exception {
        start();
        // All four forms (two prefixed ids, a share path and a short link) must open
        // TiktokViewUser with the same id; the input is the assertion message, so a failure names
        // it.
        for (String user : new String[]{"user:" + USER, "uid:" + USER, LINK + "www.tiktok.com/share/user/" + USER, LINK + "vm.tiktok.com/ZSm4i01"}) {
            Intent intent = submit(user);
            assertEquals(user, TiktokViewUser.class.getName(), intent.getComponent().getClassName());
            assertEquals(user, USER, intent.getStringExtra("aweme_id"));
        }
        for (String video : new String[]{"aweme_id:7245810392751000102", "https://www.tiktok.com/@x/share/video/7245810392751000112"}) {
            Intent intent = submit(video);
            assertEquals(video, TiktokViewVideo.class.getName(), intent.getComponent().getClassName());
            // The expected id is the input's last 19 characters, e.g.
            // "aweme_id:7245810392751000102" gives 7245810392751000102.
            assertEquals(video, video.substring(video.length() - 19), new JSONObject(intent.getStringExtra("json")).getString("aweme_id"));
        }
        String[] invalid = {"user:123456", "uid:" + USER + ":1", "hello", "http://example.com/share", LINK + "vm.tiktok.com/nocode"};
        for (int i = 0; i < invalid.length; i++) {
            type(invalid[i]);
            // Each earlier invalid input showed one toast and the valid inputs above showed none,
            // so the i-th input is handled once the count passes i; the copy is needed because the
            // lambda takes only effectively final values.
            int toasts = i;
            RoboSupport.await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(invalid[i], "Invalid ID or link", ShadowToast.getTextOfLatestToast());
            assertNull(invalid[i], shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void offlineShowsTheOfflinePopupAndIgnoresInput() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the screen find itself offline when it starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(app.getString(R.string.offline), ((TextView) RoboSupport.dialog().findViewById(android.R.id.message)).getText().toString());
        type("user:" + USER);
        // A fixed settle instead of await, since the check is that nothing happens.
        RoboSupport.settle(200);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private void start() {
        screen = Robolectric.buildActivity(TiktokAddUrl.class).setup().get();
    }

    private void type(String text) {
        ((EditText) screen.findViewById(R.id.editTextUrl)).setText(text);
        screen.findViewById(R.id.buttonFeatch).performClick();
    }

    /**
     * Peeks while waiting so nothing is consumed, then takes the intent, leaving the queue empty
     * for the next submit in the same loop.
     */
    private Intent submit(String text) {
        type(text);
        RoboSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }
}
