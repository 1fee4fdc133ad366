/*
 * Tests the download option dialog TiktokDlOption, from the video screen through to the download
 * service. The helpers run the next started service, read fixture media to compare downloaded
 * bytes and open the quality menu to pick a row. Other helpers build a dialog straight from a
 * variant JSON and read its private choice fields by reflection. The tests cover a plain download
 * with progress and notification, and the watermark checkbox with copy link and two kinds of
 * share. They also cover the address, id and filename chosen for each watermark setting, a failed
 * download started again, and a save folder that is missing.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideoTest;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;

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
public class TiktokDlOptionTest {
    static final String FRIDAY = "7245810392751000101";
    /**
     * The expected address of the second quality row; copying it with the watermark box ticked
     * appends "&watermark=1".
     */
    static final String MARKED = "http://api.tiktokv.com/media/clip1.mp4?id=" + FRIDAY;

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    /** Runs the next started download service command as the system would. */
    public static void runService() {
        // Takes the intent the app passed when starting the service and delivers it to a new
        // service instance as its first start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TiktokDLServices.class, intent).create().startCommand(0, 1);
    }

    public static byte[] media(String name) throws Exception {
        // Fixture files are read by a path relative to the working directory of the test run.
        return Files.readAllBytes(new File("stubs/server/data/media", name).toPath());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The download button of the video screen, then a row of the quality menu. */
    static Dialog option(TiktokViewVideo activity, int row) {
        activity.findViewById(R.id.dlButton).performClick();
        RecyclerView rows = RoboSupport.dialog().findViewById(R.id.recyclerView);
        // The menu fills its rows after it opens, so the test waits for both served qualities,
        // which must appear in this order.
        RoboSupport.await(() -> rows.getChildCount() == 2);
        assertEquals("Normal 720p (1.2 mbps)\nNormal 540p (680 kbps)\n", RoboSupport.texts(rows));
        rows.getChildAt(row).performClick();
        return RoboSupport.dialog();
    }

    @Test
    public void downloadFromTheVideoScreen() throws Exception {
        RoboSupport.storeConfig();
        TiktokViewVideo activity = TiktokViewVideoTest.open(FRIDAY);
        Dialog option = option(activity, 0);
        assertTrue(option instanceof TiktokDlOption);
        // Download closes the option dialog and opens a progress dialog titled with the file name,
        // which is the dlid plus ".mp4". The row stores the address of the chosen 720p quality.
        option.findViewById(R.id.download).performClick();
        assertFalse(option.isShowing());
        Dialog progress = RoboSupport.dialog();
        String dlid = FRIDAY + "_10_0";
        assertEquals(dlid + ".mp4", text(progress, R.id.title));
        assertEquals("http://127.0.0.1:18080/media/clip1.mp4?q=720", new TiktokDlDB(activity).data(dlid).get("url"));

        // The service writes the file into the configured save path. The progress dialog then
        // reports finished, 100% and the size, and a single notification titled with the file name
        // is posted on a channel that exists.
        runService();
        RoboSupport.await(() -> text(progress, R.id.textProgress).equals(TiktokDLServices.DOWNLOAD_FINISH));
        assertEquals("100%", text(progress, R.id.textPercent));
        assertEquals("3 KB", text(progress, R.id.textFinished));
        assertArrayEquals(media("clip1.mp4"), Files.readAllBytes(new File(new TiktokConfig(activity).savePath(), dlid + ".mp4").toPath()));
        assertEquals(TiktokDLServices.DOWNLOAD_FINISH, new TiktokDlDB(activity).state(dlid));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(dlid + ".mp4", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void watermarkCopyShareAndCopyLink() throws Exception {
        RoboSupport.storeConfig();
        // Installs the share target's package so its share button has somewhere to send; the test
        // checks only the intent and never launches the package.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        TiktokViewVideo activity = TiktokViewVideoTest.open(FRIDAY);
        Dialog option = option(activity, 1);
        // For this row the watermark box starts unticked but can be ticked. Ticking it and copying
        // the link puts the watermarked address on the clipboard and shows a toast.
        CheckBox box = option.findViewById(R.id.checkboxWatermark);
        assertTrue(box.isClickable());
        assertFalse(box.isChecked());
        box.performClick();
        option.findViewById(R.id.copyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MARKED + "&watermark=1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        option = option(activity, 1);
        ((CheckBox) option.findViewById(R.id.checkboxWatermark)).performClick();
        // Sharing downloads first: the progress dialog shows its share text. Once the service
        // finishes, the dialog closes and a send intent to the installed package carries a
        // file-provider address ending in the saved file's name.
        option.findViewById(R.id.shareWa).performClick();
        Dialog progress = RoboSupport.dialog();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.textShare).getVisibility());
        runService();
        RoboSupport.await(() -> !progress.isShowing());
        // The id is the video id, then the row's quality type, then 1 for the watermark.
        String dlid = FRIDAY + "_20_1";
        assertArrayEquals(media("clip1_wm.mp4"), Files.readAllBytes(new File(new TiktokConfig(activity).savePath(), dlid + ".mp4").toPath()));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp.ContactPicker", send.getComponent().getClassName());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.toString().startsWith("content://" + activity.getPackageName() + ".fileProvider/") && stream.toString().endsWith(dlid + ".mp4"));

        option = option(activity, 1);
        ((CheckBox) option.findViewById(R.id.checkboxWatermark)).performClick();
        // Share-to reuses the file that is already saved, so no service run is needed; the chooser
        // wraps a send intent with the same stream address.
        option.findViewById(R.id.shareTo).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Sets the stored watermark choice and builds a dialog for a quality 10 variant with the given
     * address list. It returns, as strings, whether the box is ticked and clickable, and the
     * chosen address, dlid and filename.
     */
    static String[] choice(Activity activity, String urls, boolean watermark) throws Exception {
        new TiktokConfig(activity).setWatermark(watermark);
        JSONObject variant = new JSONObject("{\"quality_type\":10,\"play_addr\":{\"url_list\":" + urls + "}}");
        TiktokDlOption option = new TiktokDlOption(activity, variant, "9", "c", "", "", new TiktokAds(activity));
        option.show();
        CheckBox box = option.findViewById(R.id.checkboxWatermark);
        return new String[]{box.isChecked() + "", box.isClickable() + "", ReflectionHelpers.getField(option, "videoUrl"),
                ReflectionHelpers.getField(option, "dlid"), ReflectionHelpers.getField(option, "filename")};
    }

    @Test
    public void addressDlidAndFilenameFollowTheWatermarkChoice() throws Exception {
        Activity activity = TiktokViewVideoTest.open(FRIDAY);
        // With both a marked and a plain address, the box follows the stored choice and the
        // matching address is picked, whatever the list order. With only a marked address and no
        // watermark wanted, the watermark parameter is removed from it. With only a plain address,
        // the box stays unticked and cannot be clicked even when a watermark is wanted.
        String marked = "\"http://api.tiktokv.com/v?id=9&watermark=1\"", plain = "\"http://cdn.example/v.mp4\"";
        assertArrayEquals(new String[]{"false", "true", "http://cdn.example/v.mp4", "9_10_0", "9_10_0.mp4"},
                choice(activity, "[" + marked + "," + plain + "]", false));
        assertArrayEquals(new String[]{"true", "true", "http://api.tiktokv.com/v?id=9&watermark=1", "9_10_1", "9_10_1.mp4"},
                choice(activity, "[" + plain + "," + marked + "]", true));
        assertArrayEquals(new String[]{"false", "true", "http://api.tiktokv.com/v?id=9", "9_10_0", "9_10_0.mp4"},
                choice(activity, "[" + marked + "]", false));
        assertArrayEquals(new String[]{"false", "false", "http://cdn.example/v.mp4", "9_10_0", "9_10_0.mp4"},
                choice(activity, "[" + plain + "]", true));
    }

    /**
     * Builds a quality 10 dialog with one address for the fixture video and presses download at
     * once.
     */
    static TiktokDlOption download(Activity activity, String url) throws Exception {
        JSONObject variant = new JSONObject("{\"quality_type\":10,\"play_addr\":{\"url_list\":[\"" + url + "\"]}}");
        TiktokDlOption option = new TiktokDlOption(activity, variant, FRIDAY, "c", "", "", new TiktokAds(activity));
        option.show();
        option.findViewById(R.id.download).performClick();
        return option;
    }

    @Test
    public void aFailedDownloadShowsWhyAndStartsAgain() throws Exception {
        Activity activity = TiktokViewVideoTest.open(FRIDAY);
        TiktokDlDB db = new TiktokDlDB(activity);
        String dlid = FRIDAY + "_10_0";
        // A 404 response makes the service fail the row and show a toast with the HTTP code and
        // the content type.
        download(activity, "http://127.0.0.1:18080/media/missing.mp4");
        Dialog progress = RoboSupport.dialog();
        runService();
        RoboSupport.await(() -> text(progress, R.id.textProgress).equals(TiktokDLServices.DOWNLOAD_FAILED));
        assertEquals("HTTP CODE : 404 Content Type : text/plain", ShadowToast.getTextOfLatestToast());
        assertEquals(TiktokDLServices.DOWNLOAD_FAILED, db.state(dlid));
        // After hiding the progress dialog, downloading again under the same dlid must start the
        // service anew and replace the stored address.
        progress.findViewById(R.id.hide).performClick();

        download(activity, "http://127.0.0.1:18080/media/clip1.mp4");
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("http://127.0.0.1:18080/media/clip1.mp4", db.data(dlid).get("url"));
    }

    @Test
    public void missingFolderEndsWithAMessage() throws Exception {
        Activity activity = TiktokViewVideoTest.open(FRIDAY);
        TiktokConfig config = new TiktokConfig(activity);
        String missing = new File(activity.getCacheDir(), "gone").getAbsolutePath();
        // The save folder now points at a directory that does not exist. Downloading must show a
        // toast naming it, add no row, start no service, show no dialog and move the configured
        // path off the missing folder.
        config.setPath(missing, false);
        download(activity, "http://127.0.0.1:18080/media/clip1.mp4");
        assertEquals("Folder not found: " + missing, ShadowToast.getTextOfLatestToast());
        assertFalse(new TiktokDlDB(activity).exists(FRIDAY + "_10_0"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(RoboSupport.dialog());
        assertFalse(config.savePath().equals(missing));
    }
}
