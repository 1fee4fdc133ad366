package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokmanager;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

    private ServiceController<TiktokDLServices> start(String url) {
        db.add("x", "1", url, "c", "", "", file.getName(), context.getCacheDir().getPath(), false, 0L);
        Intent intent = new Intent(context, TiktokDLServices.class).setAction(TiktokDLServices.DOWNLOAD_START).putExtra("dlid", "x");
        return Robolectric.buildService(TiktokDLServices.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void cancelStopsARunningCopy() throws Exception {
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
            service.withIntent(new Intent(TiktokDLServices.DOWNLOAD_STOP).putExtra("dlid", "x")).startCommand(0, 2);
            stopped.countDown();
            RoboSupport.await(() -> !db.exists("x"));
            assertTrue(file.length() < body.length);
        } finally {
            slow.stop(0);
        }
    }
}
