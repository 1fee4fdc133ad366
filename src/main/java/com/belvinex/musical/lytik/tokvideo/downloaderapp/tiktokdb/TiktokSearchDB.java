package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Saved searches, shown as suggestions while the search box holds fewer than three characters.
 */
public class TiktokSearchDB extends TiktokDB
{
    public TiktokSearchDB(Context context)
    {
        super(context, "tiktok_search", "keyword");
    }

    /**
     * A query saved before is moved to the top instead of being stored twice.
     */
    public void add(String query)
    {
        remove("keyword", query);
        insert(query);
    }

    /**
     * Newest first, each row marked "history" for the suggestion icon. "_id" is the list index.
     */
    public MatrixCursor matrixCursor()
    {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_ICON_1});
        ArrayList<HashMap<String, String>> list = rows(null);
        for (int i = 0; i < list.size(); i++) cursor.addRow(new Object[]{i, list.get(i).get("keyword"), "history"});
        return cursor;
    }
}
