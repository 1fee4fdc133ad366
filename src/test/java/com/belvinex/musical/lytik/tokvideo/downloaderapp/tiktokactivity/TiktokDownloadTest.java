/*
 * Checks the downloads screen against rows put straight into TiktokDlDB: one is marked finished
 * and has its media file written to the configured save folder, and one is still pending with no
 * file. The test walks the row menu in order. It cancels the pending row through the download
 * service, then shares, views and deletes the finished one, checking the grid, the database and
 * the file after each step.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokDlOptionTest;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TiktokDownloadTest {
    /**
     * Download ids of the finished and the pending row; each begins with its video id.
     */
    static final String DONE = "7245810392751000101_10_0", PENDING = "7245810392751000102_10_0";

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    /**
     * Builds a fresh viewer for the intent, reads its private player field by reflection and
     * settles 200 ms so the player can prepare before its state is read.
     */
    static int playerState(Intent intent) {
        SimpleExoPlayer player = ReflectionHelpers.getField(Robolectric.buildActivity(TiktokViewVideo.class, intent).setup().get(), "player");
        RoboSupport.settle(200);
        return player.getPlaybackState();
    }

    @Test
    public void listViewShareCancelAndDelete() throws Exception {
        TiktokDlDB db = new TiktokDlDB(RuntimeEnvironment.getApplication());
        String folder = new TiktokConfig(RuntimeEnvironment.getApplication()).savePath();
        File file = new File(folder, DONE + ".mp4");
        db.add(DONE, "7245810392751000101", "http://127.0.0.1:18080/media/clip1.mp4", "Friday night moves", "", "", file.getName(), folder, false, 3036L);
        // Only DONE is marked finished; PENDING keeps the state add gives it, which the menu
        // treats as still downloading.
        db.updateState(DONE, TiktokDLServices.DOWNLOAD_FINISH);
        Files.write(file.toPath(), TiktokDlOptionTest.media("clip1.mp4"));
        db.add(PENDING, "7245810392751000102", "http://127.0.0.1:18080/media/clip2.mp4", "Five minute garlic noodles", "", "", PENDING + ".mp4", folder, false, 0L);

        TiktokDownload activity = Robolectric.buildActivity(TiktokDownload.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        RoboSupport.await(() -> grid.getChildCount() == 2);
        // The row added last is listed first, so index 0 is the pending one.
        assertEquals("Five minute garlic noodles\nFriday night moves\n", RoboSupport.texts(grid));

        grid.getChildAt(0).performClick();
        Dialog menu = RoboSupport.dialog();
        assertEquals("This video is still downloading", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutPending).getVisibility());
        menu.findViewById(R.id.cancelDl).performClick();
        // The cancel button only queues a service intent here, so the test reads it, builds the
        // service with it and calls startCommand itself; without that the row would never go away.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TiktokDLServices.DOWNLOAD_STOP, stop.getAction());
        assertEquals(PENDING, stop.getStringExtra("dlid"));
        Robolectric.buildService(TiktokDLServices.class, stop).create().startCommand(0, 1);
        RoboSupport.await(() -> grid.getChildCount() == 1);
        assertEquals("Friday night moves\n", RoboSupport.texts(grid));
        assertFalse(db.exists(PENDING));

        // After the cancel only the finished row is left, at index 0.
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, RoboSupport.dialog().findViewById(R.id.layoutFinish).getVisibility());
        RoboSupport.dialog().findViewById(R.id.shareTo).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is the Uri extra of the intent wrapped in the chooser, and it must end
        // with the file's name.
        assertTrue(stream.toString(), stream.toString().endsWith(file.getName()));

        grid.getChildAt(0).performClick();
        RoboSupport.dialog().findViewById(R.id.viewVideo).performClick();
        // A one-cell array lets the lambda keep the intent it polls, since a local can't be
        // assigned from inside it.
        Intent[] view = new Intent[1];
        RoboSupport.await(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(TiktokViewVideo.class.getName(), view[0].getComponent().getClassName());
        assertEquals("7245810392751000101", new JSONObject(view[0].getStringExtra("json")).getString("aweme_id"));
        assertEquals(ExoPlayer.STATE_READY, playerState(view[0]));
        // The player reaches READY again after the local file is deleted; the file is then written
        // back so the delete step has one to remove.
        assertTrue(file.delete());
        assertEquals(ExoPlayer.STATE_READY, playerState(view[0]));
        Files.write(file.toPath(), TiktokDlOptionTest.media("clip1.mp4"));

        grid.getChildAt(0).performClick();
        RoboSupport.dialog().findViewById(R.id.deleteVideo).performClick();
        RoboSupport.await(() -> grid.getChildCount() == 0);
        assertFalse(file.exists());
        // Delete removes the row, the file on disk and the database entry.
        assertEquals(0, db.count());
    }
}
