/*
 * Stores favourite videos in the tiktok_favorite table: aweme_id, caption and two image URIs,
 * listed newest first.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class TiktokFavoriteDB extends TiktokDB
{
    public TiktokFavoriteDB(Context context)
    {
        super(context, "tiktok_favorite", "aweme_id", "caption", "previewUri", "thumbnailUri");
    }

    public boolean exists(String aweme_id)
    {
        return has("aweme_id", aweme_id);
    }

    /**
     * False only when the insert fails; add does not check for an existing aweme_id, so a repeat
     * stores a second row, and delete removes both.
     */
    public boolean add(String aweme_id, String caption, String previewUri, String thumbnailUri)
    {
        return insert(aweme_id, caption, previewUri, thumbnailUri);
    }

    public ArrayList<HashMap<String, String>> list()
    {
        return rows(null);
    }

    public void delete(String aweme_id)
    {
        remove("aweme_id", aweme_id);
    }
}
