package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokmanager.TiktokDLManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs one TiktokDLManager per dlid. The constants are both the intent actions and the state words
 * that the database stores and the progress dialog shows.
 */
public class TiktokDLServices extends Service {
    public static final String DOWNLOAD_START = "start";
    public static final String DOWNLOAD_STOP = "stop";
    public static final String DOWNLOAD_UPDATE = "update";
    public static final String DOWNLOAD_FINISH = "finish";
    public static final String DOWNLOAD_FAILED = "failed";
    public static final String DOWNLOAD_INITIALING = "initialing";
    public static final String DOWNLOAD_RUNNING = "running";

    private final HashMap<String, TiktokDLManager> managers = new HashMap<>();

    /**
     * A manager's last broadcast (finish, failed or stop) means its thread is done, so it is
     * dropped and a later stop for that dlid is handled here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            if (StringUtils.equalsAny(state, DOWNLOAD_FINISH, DOWNLOAD_FAILED, DOWNLOAD_STOP)) {
                managers.remove(intent.getStringExtra("dlid"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(DOWNLOAD_UPDATE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String dlid = intent != null ? intent.getStringExtra("dlid") : null;
        if (dlid != null) {
            if (DOWNLOAD_START.equals(intent.getAction())) {
                TiktokDLManager manager = new TiktokDLManager(this, dlid);
                managers.put(dlid, manager);
                manager.start();
            } else if (DOWNLOAD_STOP.equals(intent.getAction())) {
                TiktokDLManager manager = managers.remove(dlid);
                if (manager != null) {
                    // Its run() saves and broadcasts the stop and removes the row.
                    manager.stop();
                } else {
                    TiktokDlDB tiktokDlDB = new TiktokDlDB(this);
                    tiktokDlDB.updateState(dlid, DOWNLOAD_STOP);
                    tiktokDlDB.delete(dlid);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
