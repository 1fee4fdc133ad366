package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;

import java.io.File;

import org.json.JSONObject;

/**
 * App settings kept in SharedPreferences: the terms flag, the remote config the splash fetched,
 * the generated device ids, the request values and the user's download choices.
 */
public class TiktokConfig
{
    private final Context context;
    private final SharedPreferences prefs;

    public TiktokConfig(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("tiktok_config", Context.MODE_PRIVATE);
    }

    private String string(String key)
    {
        return prefs.getString(key, "");
    }

    private void put(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * 0 until the terms are accepted.
     */
    public int getTos()
    {
        return prefs.getInt("tos", 0);
    }

    public void setTos(int tos)
    {
        prefs.edit().putInt("tos", tos).apply();
    }

    /**
     * Keeps the values of the remote config that the requests use. A missing key stores "" (false
     * for features).
     */
    public void config(JSONObject json)
    {
        prefs.edit().putBoolean("features", json.optBoolean("features"))
                .putString("ss_version_code", json.optString("ss_version_code"))
                .putString("ss_version_name", json.optString("ss_version_name"))
                .putString("update_version_code", json.optString("update_version_code"))
                .putString("aid", json.optString("aid"))
                .apply();
    }

    public boolean features()
    {
        return prefs.getBoolean("features", false);
    }

    public String ssVersionCode()
    {
        return string("ss_version_code");
    }

    public String ssVersionName()
    {
        return string("ss_version_name");
    }

    public String updateVersionCode()
    {
        return string("update_version_code");
    }

    public String aid()
    {
        return string("aid");
    }

    /**
     * A random numeric id made on first use and kept from then on.
     */
    private String id(String key, int length)
    {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = TiktokUtils.randomNumericAsStr(length);
            put(key, id);
        }
        return id;
    }

    public String iid()
    {
        return id("iid", 19);
    }

    public String deviceId()
    {
        return id("device_id", 19);
    }

    public String openudid()
    {
        return id("openudid", 16);
    }

    public String uuid()
    {
        return id("uuid", 15);
    }

    public String carrierRegion()
    {
        return string("carrier_region");
    }

    public void setCarrierRegion(String region)
    {
        put("carrier_region", region);
    }

    public String getResolution()
    {
        return string("resolution");
    }

    public void setResolution(String resolution)
    {
        put("resolution", resolution);
    }

    /**
     * Null when none are stored, so no Cookie header is sent.
     */
    public String cookies()
    {
        return prefs.getString("cookies", null);
    }

    public void setCookies(String cookies)
    {
        put("cookies", cookies);
    }

    /**
     * -1 when unset, 0 for pictures, 1 for animated previews.
     */
    public int animation()
    {
        return prefs.getInt("animation", -1);
    }

    public void setAnimation(int animation)
    {
        prefs.edit().putInt("animation", animation).apply();
    }

    public boolean watermark()
    {
        return prefs.getBoolean("watermark", false);
    }

    public void setWatermark(boolean watermark)
    {
        prefs.edit().putBoolean("watermark", watermark).apply();
    }

    /**
     * The chosen folder (a path, or a tree URI when treeUri() is true). By default a folder named
     * after the app in the public Downloads folder, made when missing.
     */
    public String savePath()
    {
        String path = prefs.getString("save_path", null);
        if (path == null) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    context.getResources().getString(R.string.app_name));
            if (!folder.exists()) folder.mkdirs();
            path = folder.getAbsolutePath();
        }
        return path;
    }

    public boolean treeUri()
    {
        return prefs.getBoolean("tree_uri", false);
    }

    public void setPath(String path, boolean isTreeUri)
    {
        prefs.edit().putString("save_path", path).putBoolean("tree_uri", isTreeUri).apply();
    }

    public void resetPath()
    {
        prefs.edit().remove("save_path").remove("tree_uri").apply();
    }
}
