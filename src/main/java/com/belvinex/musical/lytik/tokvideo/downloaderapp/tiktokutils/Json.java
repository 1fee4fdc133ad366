package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import org.json.JSONObject;

public class Json
{
    Json() {}

    /**
     * True when the key is present and its value is not JSON null.
     */
    public static boolean has(JSONObject json, String key)
    {
        return json.has(key) && !json.isNull(key);
    }
}
