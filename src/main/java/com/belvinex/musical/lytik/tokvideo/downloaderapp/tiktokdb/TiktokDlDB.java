package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import android.content.ContentValues;
import android.content.Context;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * One row per download, keyed by dlid. isUri is stored as "1" or "0", size as decimal text, and
 * state and msg stay empty until the service sets them.
 */
public class TiktokDlDB extends TiktokDB
{
    public TiktokDlDB(Context context)
    {
        super(context, "tiktok_dl", "dlid", "aweme_id", "url", "caption", "previewUri", "thumbnailUri",
                "filename", "savePath", "isUri", "size", "state", "msg");
    }

    public void add(String dlid, String aweme_id, String url, String caption, String previewUri, String thumbnailUri,
                    String filename, String savePath, boolean isUri, Long size)
    {
        insert(dlid, aweme_id, url, caption, previewUri, thumbnailUri, filename, savePath, isUri ? "1" : "0", String.valueOf(size));
    }

    public boolean exists(String dlid)
    {
        return has("dlid", dlid);
    }

    /**
     * The row for dlid, or an empty map when there is none.
     */
    public HashMap<String, String> data(String dlid)
    {
        ArrayList<HashMap<String, String>> rows = rows("dlid = ?", dlid);
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    /**
     * Null when there is no row; "" while no state has been set.
     */
    public String state(String dlid)
    {
        return data(dlid).get("state");
    }

    public void updateState(String dlid, String state)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", state);
        update("dlid", dlid, contentValues);
    }

    public void updateState(String dlid, String state, String msg)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", state);
        contentValues.put("msg", msg);
        update("dlid", dlid, contentValues);
    }

    public void updateSize(String dlid, long size)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("size", String.valueOf(size));
        update("dlid", dlid, contentValues);
    }

    public void delete(String dlid)
    {
        remove("dlid", dlid);
    }

    public ArrayList<HashMap<String, String>> downloadList()
    {
        return rows(null);
    }

    /**
     * The dlid of a finished download of the video, else of its newest row, else null.
     */
    public String dlid(String aweme_id)
    {
        String dlid = null;
        for (HashMap<String, String> row : rows("aweme_id = ?", aweme_id)) {
            if (StringUtils.equals(row.get("state"), TiktokDLServices.DOWNLOAD_FINISH)) return row.get("dlid");
            if (dlid == null) dlid = row.get("dlid");
        }
        return dlid;
    }
}
