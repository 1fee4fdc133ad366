/*
 * Adapts search-suggestion cursor rows: SimpleCursorAdapter binds the mapped columns, and then a
 * row icon is chosen from the suggestion's icon column. The row layout and the icon colour set are
 * fixed at construction.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TikTokImage;

import org.apache.commons.lang3.StringUtils;

public class TiktokSuggestionAdapter extends SimpleCursorAdapter {
    private final int layout;
    private final boolean isDark;
    private final LayoutInflater inflater;

    public TiktokSuggestionAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, boolean isDark) {
        super(context, layout, cursor, from, to, flags);
        this.layout = layout;
        this.inflater = LayoutInflater.from(context);
        this.isDark = isDark;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final ImageView icon = view.findViewById(R.id.icon);
        // Throws if the cursor has no SUGGEST_COLUMN_ICON_1 column.
        final int iconColumn = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1);
        final int iconHistory, iconDefault;
        // isDark selects the black icon set; otherwise the white set is used.
        if (isDark) {
            iconHistory = R.drawable.ic_history_black;
            iconDefault = R.drawable.ic_slow_motion_video_black;
        } else {
            iconHistory = R.drawable.ic_history_white;
            iconDefault = R.drawable.ic_slow_motion_video_white;
        }
        // Only the values history and default set an icon; any other value, or null, leaves the
        // icon the view already shows.
        if (StringUtils.equals(cursor.getString(iconColumn), "history")) {
            icon.setImageDrawable(TikTokImage.drawable(context, context.getResources(), iconHistory));
        } else if (StringUtils.equals(cursor.getString(iconColumn), "default")) {
            icon.setImageDrawable(TikTokImage.drawable(context, context.getResources(), iconDefault));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching, because the list attaches the row itself.
        return inflater.inflate(layout, parent, false);
    }
}
