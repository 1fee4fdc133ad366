/*
 * Keeps saved users in the tiktok_user table with uid, title, avatar, short_id and location,
 * listed newest first.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class TiktokUserDB extends TiktokDB
{
    public TiktokUserDB(Context context)
    {
        super(context, "tiktok_user", "uid", "title", "avatar", "short_id", "location");
    }

    public boolean exists(String uid)
    {
        return has("uid", uid);
    }

    /**
     * add does not check for an existing uid, so exists guards against a second row; delete
     * removes every row with that uid.
     */
    public boolean add(String uid, String title, String avatar, String short_id, String location)
    {
        return insert(uid, title, avatar, short_id, location);
    }

    public ArrayList<HashMap<String, String>> list()
    {
        return rows(null);
    }

    public void delete(String uid)
    {
        remove("uid", uid);
    }
}
