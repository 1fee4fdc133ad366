/*
 * Exercises the video screen, its comment panel and the rate prompt under Robolectric against the
 * local server. video() fetches one video's detail over HTTP and unwraps "aweme_detail", which is
 * the shape the feed adapter passes in the "json" extra. open() builds the screen from that JSON,
 * and other test classes reuse both helpers. The tests read the private "player" and "cursor"
 * fields by reflection to check playback and comment paging. They also cover history and
 * favourites, links to the user and music screens, the fallback from a broken download row, player
 * release on destroy, and the rate dialog that appears on every fifth open.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokFavoriteDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokHistoryDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokQRInfo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokRateMe;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokAdapterMsg;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.stubserver.StubServer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TiktokViewVideoTest {
    static final String MIRROR = "7245810392751000125";

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    /** The video as the feed adapter hands it over: the service's detail of one video. */
    public static String video(String awemeId) throws Exception {
        // The \A delimiter matches only at the start of the input, so a single next() returns the
        // whole response body.
        URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/video/detail?aweme_id=" + awemeId);
        try (Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getJSONObject("aweme_detail").toString();
        }
    }

    public static TiktokViewVideo open(String awemeId) throws Exception {
        // The intent names the screen class explicitly and carries the video's JSON text rather
        // than an id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiktokViewVideo.class).putExtra("json", video(awemeId));
        return Robolectric.buildActivity(TiktokViewVideo.class, intent).setup().get();
    }

    @Test
    public void watchVideo() throws Exception {
        // Stores the configuration the screen reads; with it the download button shows, while the
        // rate test, which skips this step, expects the button to be gone.
        RoboSupport.storeConfig();
        TiktokViewVideo activity = open(MIRROR);
        assertEquals("Mirror practice #dance", ((TextView) activity.findViewById(R.id.txtCaption)).getText().toString());
        assertEquals("22K likes", ((TextView) activity.findViewById(R.id.likes)).getText().toString());
        assertEquals("25 comments", ((TextView) activity.findViewById(R.id.comment)).getText().toString());
        assertEquals("410 shares", ((TextView) activity.findViewById(R.id.viewer)).getText().toString());
        // The player is private, so it is read by reflection; its READY state is polled because
        // setup returns before the media is prepared.
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        RoboSupport.await(() -> player.getPlaybackState() == ExoPlayer.STATE_READY);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        ViewGroup playerView = activity.findViewById(R.id.playerView);
        RoboSupport.await(() -> playerView.getChildAt(0).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dlButton).getVisibility());
        // Opening the screen alone adds one history row.
        assertEquals(1, new TiktokHistoryDB(activity).count());

        // Tapping the counts opens the comment panel. The first page holds 8 comments, and each
        // scroll to the end fetches the next page, growing the list to 16, then 24, then 25.
        activity.findViewById(R.id.layoutCount).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_msg).getVisibility());
        RecyclerView comments = activity.findViewById(R.id.recyclerView);
        RoboSupport.await(() -> comments.getAdapter().getItemCount() == 8);
        for (int expected : new int[]{16, 24, 25}) {
            comments.smoothScrollBy(0, 10000);
            RoboSupport.await(() -> comments.getAdapter().getItemCount() == expected);
        }
        // After the last page the cursor is 0. One more scroll must fetch nothing: settle gives
        // any stray request time to run before the count is checked again at 25.
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "cursor"));
        comments.smoothScrollBy(0, 10000);
        RoboSupport.settle(300);
        assertEquals(25, comments.getAdapter().getItemCount());

        // Favouriting shows a toast and stores the video id in TiktokFavoriteDB.
        activity.findViewById(R.id.favoriteButton).performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(new TiktokFavoriteDB(activity).exists(MIRROR));

        // The avatar starts the user screen with the author's id in "aweme_id"; the album art
        // starts the music screen with the music id and title.
        activity.findViewById(R.id.thumbnailUser).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiktokViewUser.class.getName(), user.getComponent().getClassName());
        assertEquals("6804120937718252545", user.getStringExtra("aweme_id"));
        activity.findViewById(R.id.thumbnailAlbum).performClick();
        Intent music = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiktokViewMusic.class.getName(), music.getComponent().getClassName());
        assertEquals("6901847362510938404", music.getStringExtra("music_id"));
        assertEquals("Dance Floor Anthem", music.getStringExtra("title"));

        // The info dialog's open action closes the dialog and, because the app is not installed,
        // asks to install it. The positive button starts a view intent for the store page; the
        // looper is idled first so the click's posted work runs before the started activity is
        // read.
        activity.findViewById(R.id.buttonInfo).performClick();
        Dialog info = RoboSupport.dialog();
        assertTrue(info instanceof TiktokQRInfo);
        info.findViewById(R.id.open).performClick();
        assertFalse(info.isShowing());
        AlertDialog install = (AlertDialog) RoboSupport.dialog();
        assertEquals("TikTok is not installed. Install it now?", ((TextView) install.findViewById(android.R.id.message)).getText().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ss.android.ugc.trill", store.getDataString());
    }

    @Test
    public void aDeletedDownloadPlaysFromTheServiceAndTheScreenReleasesItsPlayer() throws Exception {
        // A finished download row for this video points at a file that does not exist in the cache
        // folder. Its id follows the pattern of video id, quality type 10 and watermark flag 0.
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        TiktokDlDB db = new TiktokDlDB(RuntimeEnvironment.getApplication());
        db.add(MIRROR + "_10_0", MIRROR, "", "c", "", "", "gone.mp4", folder.getPath(), false, 3L);
        db.updateState(MIRROR + "_10_0", TiktokDLServices.DOWNLOAD_FINISH);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiktokViewVideo.class).putExtra("json", video(MIRROR));
        ActivityController<TiktokViewVideo> screen = Robolectric.buildActivity(TiktokViewVideo.class, intent).setup();
        // The file is missing, yet the player must still reach READY by playing from the service.
        SimpleExoPlayer player = ReflectionHelpers.getField(screen.get(), "player");
        RoboSupport.await(() -> player.getPlaybackState() == ExoPlayer.STATE_READY);
        // Pausing, stopping and destroying the screen must take the player back to IDLE.
        screen.pause().stop().destroy();
        assertEquals(ExoPlayer.STATE_IDLE, player.getPlaybackState());

        assertTrue(new File(folder, "gone.mp4").mkdir());
        open(MIRROR);
        assertEquals("Could not open file://" + folder.getPath() + "/gone.mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateMeAsksEveryFifthVideoUntilNever() throws Exception {
        Activity activity = null;
        // No dialog appears during the first five opens. The fifth open is what shows the rate
        // dialog, read after the loop.
        for (int i = 1; i <= 5; i++) {
            assertNull(RoboSupport.dialog());
            activity = open(MIRROR);
        }
        // Without storeConfig the download button stays hidden, and each of the five opens adds a
        // history row.
        assertEquals(View.GONE, activity.findViewById(R.id.dlButton).getVisibility());
        assertEquals(5, new TiktokHistoryDB(activity).count());
        AlertDialog rate = (AlertDialog) RoboSupport.dialog();
        assertEquals("If you like this app, please take a moment to rate it. Thank you!", ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // "Rate now" starts a store view for this app's own package.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Five more TiktokRateMe constructions count like five opens. After the neutral button the
        // prompt comes back after five more. After the negative button, ten further constructions
        // show no dialog and start nothing.
        for (int button : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            for (int i = 1; i <= 5; i++) {
                assertNull(RoboSupport.dialog());
                new TiktokRateMe(activity);
            }
            ((AlertDialog) RoboSupport.dialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 1; i <= 10; i++) new TiktokRateMe(activity);
        assertNull(RoboSupport.dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void commentsAreAddedOncePerId() throws Exception {
        // Each comment is added under an id. A repeated id, an empty id and a null id are all
        // dropped, so the five adds leave two rows.
        TiktokAdapterMsg adapter = new TiktokAdapterMsg(RuntimeEnvironment.getApplication());
        JSONObject comment = new JSONObject("{\"text\":\"hi\"}");
        adapter.add(comment, "1");
        adapter.add(comment, "1");
        adapter.add(comment, "");
        adapter.add(comment, null);
        adapter.add(comment, "2");
        assertEquals(2, adapter.getItemCount());
    }
}
