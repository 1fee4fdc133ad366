/*
 * Drives the toolbar search of the main screen. Typing fills the suggestions from saved queries
 * or, from three characters on, from the server; submitting or picking a suggestion saves the
 * query and opens TiktokSearch with it. The helpers expand the search item, set the query and poll
 * the suggestion cursor until an expected row appears.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TiktokHeaderTest {
    private TiktokMain main;
    private MenuItem item;
    private SearchView searchView;

    @Before
    public void start() {
        RoboSupport.startServer();
        main = Robolectric.buildActivity(TiktokMain.class).setup().get();
        item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        searchView = (SearchView) item.getActionView();
    }

    private void query(String text, boolean submit) {
        // Expands the item before each query, as a user opening search would; a true submit also
        // fires the submit listener.
        item.expandActionView();
        searchView.setQuery(text, submit);
    }

    private List<String> suggestions() {
        List<String> out = new ArrayList<>();
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        // The cursor can be absent before any suggestions come, or closed once replaced, and
        // either case gives an empty list.
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                out.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return out;
    }

    private void type(String text, String expected) {
        query(text, false);
        RoboSupport.await(() -> suggestions().contains(expected));
    }

    @Test
    public void submitOrAPickedSuggestionSavesTheQueryAndOpensTheResults() {
        // This query opens nothing; the next one opens the results screen with the query as its
        // extra.
        query("a b", true);
        assertNull(shadowOf(main).getNextStartedActivity());
        query("dance", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TiktokSearch.class.getName(), intent.getComponent().getClassName());
        assertEquals("dance", intent.getStringExtra("query"));
        // Gives the query's save time to finish before the next query.
        RoboSupport.settle(500);

        query("rain", true);
        shadowOf(main).getNextStartedActivity();
        RoboSupport.settle(500);
        type("da", "dance");
        // Under three characters the history is listed newest first and is not filtered: "da"
        // still lists rain.
        assertEquals(List.of("rain", "dance"), suggestions());
        SearchView.SearchAutoComplete box = searchView.findViewById(R.id.search_src_text);
        // Picks row 1, "dance", through the item click listener as a tap would.
        box.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("dance", shadowOf(main).getNextStartedActivity().getStringExtra("query"));
        type("ra", "rain");
        // Picking "dance" saved it again, so it now leads the list.
        assertEquals(List.of("dance", "rain"), suggestions());
    }

    @Test
    public void fromThreeCharactersTheFirstOnePicksUsersTagsOrMusic() {
        // A leading @ gives user names, # gives tags, and other text gives music titles; "kitchen
        // gr" matches just one title.
        type("@mai", "@Mai Nguyen");
        type("#foo", "#foodtok");
        type("kitchen gr", "Kitchen Groove");
        assertEquals(List.of("Kitchen Groove"), suggestions());
    }

    @Test
    public void suggestionRowsShowTheHistoryOrTheDefaultIcon() {
        query("lofi", true);
        type("lo", "lofi");
        // History rows show the history icon and server rows the default one; getView builds the
        // first row so the icon's source resource can be read.
        assertEquals(R.drawable.ic_history_white, iconOfFirstRow());
        type("#lof", "#lofi");
        assertEquals(R.drawable.ic_slow_motion_video_white, iconOfFirstRow());
    }

    private int iconOfFirstRow() {
        LinearLayout row = (LinearLayout) searchView.getSuggestionsAdapter().getView(0, null, new LinearLayout(main));
        ImageView icon = row.findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
