package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every opened video adds a row, so a video opened twice is listed twice.
 */
public class TiktokHistoryDB extends TiktokDB
{
    public TiktokHistoryDB(Context context)
    {
        super(context, "tiktok_history", "aweme_id", "caption", "previewUri", "thumbnailUri");
    }

    public void add(String aweme_id, String caption, String previewUri, String thumbnailUri)
    {
        insert(aweme_id, caption, previewUri, thumbnailUri);
    }

    public ArrayList<HashMap<String, String>> list()
    {
        return rows(null);
    }

    public void clear()
    {
        remove(null, null);
    }
}
