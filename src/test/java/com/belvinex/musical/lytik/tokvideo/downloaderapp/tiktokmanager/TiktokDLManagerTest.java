/*
 * Runs the download service TiktokDLServices directly on a row added to TiktokDlDB, starting it
 * with a DOWNLOAD_START intent that carries the row's "dlid". One test serves a slow body from its
 * own HTTP server so the download can be stopped mid-copy. The other saves through Tree, a
 * document-tree content provider whose new document maps to a registered output stream. It then
 * repeats the download with an authority that has no provider, to see it fail.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokDlOptionTest;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TiktokDLManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TiktokDlDB db = new TiktokDlDB(context);
    private final File file = new File(context.getCacheDir(), "x.mp4");

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    /**
     * Saves into the cache directory as a plain file path rather than a document tree.
     */
    private ServiceController<TiktokDLServices> start(String url) {
        return start(url, context.getCacheDir().getPath(), false);
    }

    private ServiceController<TiktokDLServices> start(String url, String savePath, boolean isUri) {
        // Every start adds a row with the same id "x" for video "1", so a test that starts twice
        // deletes the row in between.
        db.add("x", "1", url, "c", "", "", file.getName(), savePath, isUri, 0L);
        Intent intent = new Intent(context, TiktokDLServices.class).setAction(TiktokDLServices.DOWNLOAD_START).putExtra("dlid", "x");
        // create() followed by startCommand(0, 1) delivers the intent as the service's first
        // start.
        return Robolectric.buildService(TiktokDLServices.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void cancelStopsARunningCopy() throws Exception {
        // The body is 1 MiB. The handler sends the first 8192 bytes, then holds back the rest
        // until the latch opens or 10 seconds pass, so the download is caught mid-copy.
        byte[] body = new byte[1 << 20];
        CountDownLatch stopped = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            OutputStream out = x.getResponseBody();
            out.write(body, 0, 8192);
            out.flush();
            try {
                stopped.await(10, TimeUnit.SECONDS);
                out.write(body, 8192, body.length - 8192);
            } catch (Exception ignored) {
            }
            x.close();
        });
        slow.start();
        try {
            ServiceController<TiktokDLServices> service = start("http://127.0.0.1:" + slow.getAddress().getPort() + "/v.mp4");
            RoboSupport.await(() -> TiktokDLServices.DOWNLOAD_RUNNING.equals(db.state("x")));
            // The stop intent goes to the same service instance as a second start; the latch is
            // released afterwards so the handler can finish.
            service.withIntent(new Intent(TiktokDLServices.DOWNLOAD_STOP).putExtra("dlid", "x")).startCommand(0, 2);
            stopped.countDown();
            // A stopped download removes its row, and the file must hold less than the full body.
            RoboSupport.await(() -> !db.exists("x"));
            assertTrue(file.length() < body.length);
        } finally {
            slow.stop(0);
        }
    }

    /** A document tree whose new documents are written to one recorded stream. */
    public static class Tree extends ContentProvider {
        static final Uri DOCUMENT = Uri.parse("content://test.tree/tree/root/document/root%2Fx.mp4");

        /**
         * Every call returns the same document address under EXTRA_URI. Creating a document
         * through DocumentsContract goes through this call, which is how the new file is tied to
         * the registered stream.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DOCUMENT);
            return out;
        }

        /**
         * The remaining provider methods are not used here and return nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aDocumentTreeGetsTheWholeFileOrAFailure() throws Exception {
        boolean[] closed = {false};
        // The stream records whether close was called, so the test can check that the service
        // closes the document after writing; the written bytes stay readable through toByteArray.
        ByteArrayOutputStream document = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Registers the provider under the tree's authority, then maps the document address to the
        // recording stream.
        Robolectric.buildContentProvider(Tree.class).create("test.tree");
        shadowOf(context.getContentResolver()).registerOutputStream(Tree.DOCUMENT, document);
        start("http://127.0.0.1:18080/media/clip1.mp4", "content://test.tree/tree/root", true);
        RoboSupport.await(() -> TiktokDLServices.DOWNLOAD_FINISH.equals(db.state("x")));
        assertTrue(closed[0]);
        assertArrayEquals(TiktokDlOptionTest.media("clip1.mp4"), document.toByteArray());

        db.delete("x");
        // No provider answers for this authority, so the download must end in DOWNLOAD_FAILED.
        start("http://127.0.0.1:18080/media/clip1.mp4", "content://test.none/tree/root", true);
        RoboSupport.await(() -> TiktokDLServices.DOWNLOAD_FAILED.equals(db.state("x")));
    }
}
