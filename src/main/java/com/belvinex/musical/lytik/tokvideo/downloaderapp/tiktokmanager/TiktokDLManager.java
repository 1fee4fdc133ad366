/*
 * Downloads one file whose record is stored under a download id. The constructor reads the url,
 * target folder, file name, size and storage kind from the database, marks the record as
 * initialing and prepares a thread named after the id. start() runs run() on that thread. run()
 * streams the HTTP body into either a new document under a granted document tree or a plain file,
 * and broadcasts progress each time the rounded percent changes. Each state change is written to
 * the database and also broadcast with the id, state, message, size, bytes written and percent. A
 * stopped download ends with its record deleted, and a finished one triggers a media scan and a
 * notification.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokmanager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokSplashScreen;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokFileUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import static com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices.DOWNLOAD_FAILED;
import static com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices.DOWNLOAD_FINISH;
import static com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices.DOWNLOAD_INITIALING;
import static com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices.DOWNLOAD_RUNNING;
import static com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices.DOWNLOAD_STOP;

/**
 * One instance handles one download. Its thread can be started only once, so a new download needs
 * a new instance.
 */
public class TiktokDLManager implements Runnable
{
    private final Context context;
    private final String downloadUrl;
    private final String dlid;
    private final String savePath;
    private final String filename;
    private final String mimeType;
    private final boolean isUri;
    private final TiktokDlDB tiktokDlDB;
    private final TiktokFileUtils tiktokFileUtils;
    private final Bitmap logoBitmap;

    private Thread thread;
    private HttpURLConnection conn;
    /**
     * Written by stop() on the caller's thread and read by the download thread, hence volatile.
     */
    private volatile boolean interrupted = false;
    /**
     * Sent with every broadcast. It stays empty until a failure puts the error text here.
     */
    private String msg = "";
    private int percent = 0;
    private Long downloaded = 0L;
    /**
     * Starts as the stored size and is replaced in run() by the response's Content-Length, which
     * is -1 when the server does not give one.
     */
    private long size = 0;

    public TiktokDLManager(Context context,String dlid)
    {
        this.context = context;
        this.dlid = dlid;
        tiktokDlDB = new TiktokDlDB(context);
        tiktokFileUtils = new TiktokFileUtils(context);
        // The record must hold isUri, savePath, filename, size and url. A missing isUri fails with
        // a NullPointerException, and a missing or non-numeric size fails in Long.parseLong.
        HashMap<String,String> data = tiktokDlDB.data(dlid);
        // "1" means savePath is a document tree Uri string. Any other value means it is a
        // directory path on the file system.
        this.isUri = data.get("isUri").equals("1");
        this.savePath = data.get("savePath");
        this.filename = data.get("filename");
        this.size = Long.parseLong(data.get("size"));
        this.downloadUrl = data.get("url");
        this.mimeType = "video/mp4";
        update(DOWNLOAD_INITIALING);
        tiktokDlDB.updateState(dlid,DOWNLOAD_INITIALING,msg);
        // The thread is only created here, not started. Listeners have already seen
        // DOWNLOAD_INITIALING before start() is called.
        thread = new Thread(this,dlid);
        logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void run()
    {
        RandomAccessFile fos = null;
        OutputStream os = null;
        boolean success = false;
        try
        {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            int responseCode = conn.getResponseCode();
            String contentType = conn.getContentType();
            // Only codes whose decimal text begins with "20" pass, so 200 to 209 succeed. A 404
            // fails and stores "HTTP CODE : 404 Content Type : " followed by the content type.
            if (!StringUtils.startsWith(String.valueOf(responseCode), "20"))
            {
                msg = "HTTP CODE : " + responseCode + " Content Type : " + contentType;
                update(DOWNLOAD_FAILED);
                tiktokDlDB.updateState(dlid, DOWNLOAD_FAILED, msg);
                return;
            }

            InputStream inputStream = conn.getInputStream();
            if (inputStream == null)
            {
                msg = "inputStream null";
                update(DOWNLOAD_FAILED);
                tiktokDlDB.updateState(dlid, DOWNLOAD_FAILED, msg);
                return;
            }

            // The database size is overwritten even when this is -1. In that case the progress
            // check below keeps percent at 0 for the whole download.
            size = conn.getContentLength();
            tiktokDlDB.updateSize(dlid, size);
            update(DOWNLOAD_RUNNING);
            tiktokDlDB.updateState(dlid, DOWNLOAD_RUNNING);
            byte[] buf = new byte[8192];

            if (isUri)
            {
                Uri treeUri = Uri.parse(savePath);
                // The children Uri of the tree's root document is the parent under which the new
                // file is created.
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,DocumentsContract.getTreeDocumentId(treeUri));
                ContentResolver resolver = context.getContentResolver();
                // The document is created with a generic binary type, so the video mime type is
                // not passed to the provider.
                Uri docUri = DocumentsContract.createDocument(resolver, childrenUri, "application/octet-stream", filename);
                os = resolver.openOutputStream(docUri);
                do
                {
                    int count = inputStream.read(buf);
                    // read returns -1 at end of stream, which ends the copy normally.
                    if (count <= 0) break;
                    downloaded += count;
                    os.write(buf, 0, count);
                    // Rounds to the nearest whole percent. For example, 1,234,567 of 2,000,000
                    // bytes is 61.73 + 0.5, which gives 62. A broadcast goes out only when this
                    // whole number changes, so there are about a hundred progress updates per
                    // download. An unknown or zero size keeps it at 0.
                    int progress = size > 0 ? (int) (0.5 + 100.0 * downloaded / size) : 0;
                    if (percent != progress) {
                        percent = progress;
                        update(DOWNLOAD_RUNNING);
                    }
                }
                while (!interrupted);
            }
            else
            {
                File file = new File(savePath + "/" + filename);
                // "rwd" mode writes file content to the storage device on each write call.
                fos = new RandomAccessFile(file, "rwd");
                do
                {
                    int count = inputStream.read(buf);
                    if (count <= 0) break;
                    downloaded += count;
                    fos.write(buf, 0, count);
                    int progress = size > 0 ? (int) (0.5 + 100.0 * downloaded / size) : 0;
                    if (percent != progress) {
                        percent = progress;
                        update(DOWNLOAD_RUNNING);
                    }
                }
                while (!interrupted);
            }
            // This is also reached when the loop ended because of stop(). The finally block checks
            // interrupted first, so a stopped download is never reported as finished.
            success = true;
        }
        // A document tree can also fail with a runtime exception (no document made, permission
        // lost), which is saved as a failure too.
        catch (IOException | RuntimeException e)
        {
            msg = e.getMessage();
            update(DOWNLOAD_FAILED);
            tiktokDlDB.updateState(dlid, DOWNLOAD_FAILED, e.getMessage());
        }
        finally
        {
            try
            {
                if(fos != null)
                {
                    fos.close();
                }
                if(os != null)
                {
                    os.close();
                }
                // Streams are closed before the connection is dropped. A close failure is only
                // printed and does not change the outcome recorded below.
                if(conn != null)
                {
                    conn.disconnect();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // A stopped download is briefly set to DOWNLOAD_STOP, and then its record is removed
            // from the database.
            if(interrupted)
            {
                tiktokDlDB.updateState(dlid, DOWNLOAD_STOP);
                update(DOWNLOAD_STOP);
                if(tiktokDlDB.exists(dlid))
                {
                    tiktokDlDB.delete(dlid);
                }
            }
            else
            {
                // When success is false, the failure was already recorded in a return branch or
                // the catch, so nothing more is done here.
                if (success)
                {
                    update(DOWNLOAD_FINISH);
                    tiktokDlDB.updateState(dlid, DOWNLOAD_FINISH);
                    refreshVideo();
                    setNotif();
                }
            }
        }
    }

    private void setNotif()
    {
        // The current time, cut to an int, is used as the notification id and the PendingIntent
        // request code. This gives each finished download its own notification and intent.
        int notificationId = (int) System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, TiktokSplashScreen.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component is replaced with the app's launch activity. This requires the package to
        // have a launcher entry, because a null launch intent would throw here.
        notificationIntent.setComponent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        PendingIntent contentIntent = PendingIntent.getActivity(context,notificationId,notificationIntent,0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from Android 8. The same "download" id is passed on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("download", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new NotificationCompat.Builder(context,"download")
                .setShowWhen(false)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLargeIcon(logoBitmap)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(filename)
                .setContentText(mimeType)
                .setContentInfo(TiktokUtils.size(size) + " Finish")
                .setContentIntent(contentIntent)
                .build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Sets the flag that the copy loops and the finally block in run() check.
     */
    public void stop()
    {
        // The interrupt alone is not relied on to end the blocking read. The copy loop stops
        // through the flag set next.
        thread.interrupt();
        interrupted = true;
    }

    public void start()
    {
        // thread is always set by the constructor. Calling start() a second time makes
        // Thread.start throw IllegalThreadStateException.
        if(thread !=null)
        {
            thread.start();
        }
    }

    /**
     * Asks the media scanner to index the finished file so it shows up in media apps. Each storage
     * kind builds its own path or Uri.
     */
    private void refreshVideo()
    {
        if(isUri)
        {
            // For a document tree, TiktokFileUtils turns the tree Uri and file name into a path
            // string. If that gives null, no scan is requested.
            String filepath = tiktokFileUtils.getRealPath(savePath,filename);
            if (filepath != null)
            {
                Uri contentUri = Uri.parse(filepath);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
                MediaScannerConnection.scanFile(context, new String[]{contentUri.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri){}
                });
            }
        }
        else
        {
            Uri contentUri  = Uri.parse("file://" + savePath + "/" + filename);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
                MediaScannerConnection.scanFile(context, new String[]{contentUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri){}
                });
            }
            else
            {
                // Before KitKat, the media-mounted broadcast is sent with the file's Uri instead
                // of a single-file scan.
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,contentUri);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Every state change and progress step goes out on the single DOWNLOAD_UPDATE action.
     * Receivers tell downloads apart by the "dlid" extra and read the current values of msg, size,
     * downloaded and percent.
     */
    private void update(String state)
    {
        Intent intent = new Intent(TiktokDLServices.DOWNLOAD_UPDATE);
        intent.putExtra("dlid",dlid);
        intent.putExtra("state",state);
        intent.putExtra("msg",msg);
        intent.putExtra("size",size);
        intent.putExtra("downloaded",downloaded);
        intent.putExtra("percent",percent);
        context.sendBroadcast(intent);
    }
}
