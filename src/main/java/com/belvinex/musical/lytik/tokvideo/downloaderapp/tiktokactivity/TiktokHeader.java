/*
 * Gives the app's screens a toolbar search box with live suggestions, plus ad lifecycle forwarding
 * and a helper that closes the app; subclasses call onCreate first and then set their own layout.
 * onCreateOptionsMenu sets up the SearchView. Typing three or more characters calls getSuggestion,
 * which picks a search request by the first character and turns the JSON answer into a
 * MatrixCursor. Shorter text brings back the cursor from tiktokSearchDB. Submitting or picking a
 * suggestion goes through openSearch, which records the query and starts TiktokSearch. setSearch
 * and setDark only set flags read later, so setDark must come before the menu is built.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokSuggestionAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokSearchDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("deprecation")
public class TiktokHeader extends AppCompatActivity{

    /**
     * Columns of every cursor that getSuggestion builds: a row id (the array index), the display
     * text, and an icon value that is always "default".
     */
    private static final String[] columnNames = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_ICON_1 };
    private TiktokSearchDB tiktokSearchDB;
    private TiktokConfig tiktokConfig;
    private SearchView searchView;
    private TiktokRetrofit tiktokRetrofit;
    private Context context;
    /**
     * isSearch makes openSearch finish this activity after starting the search screen; isDark
     * picks the dropdown colour and is passed to the suggestion adapter.
     */
    private boolean isSearch = false, isDark = false;
    /**
     * Screen width cached once in onCreate and used to widen the suggestion dropdown on each
     * layout pass.
     */
    private int widthPixels;
    /**
     * Public because subclasses such as TiktokHistory use it right after super.onCreate returns.
     */
    public TiktokAds tiktokAds;

    static { AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every field below is set before control goes back to a subclass's onCreate, which relies
        // on tiktokAds being ready.
        super.onCreate(savedInstanceState);
        tiktokRetrofit = new TiktokRetrofit(this);
        context = this;
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        tiktokAds = new TiktokAds(this);
        tiktokSearchDB = new TiktokSearchDB(this);
        tiktokConfig = new TiktokConfig(this);
    }

    /**
     * Once set, openSearch finishes this activity after launching TiktokSearch.
     */
    public void setSearch(){
        isSearch = true;
    }

    /**
     * Only read in onCreateOptionsMenu, so a call made after the menu exists changes neither the
     * adapter nor the dropdown colour.
     */
    public void setDark(){
        isDark = true;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tiktok_toolbar, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem menuItem = menu.findItem(R.id.search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The adapter starts with no cursor; onQueryTextChange and getSuggestion later swap
        // cursors in.
        searchView.setSuggestionsAdapter(new TiktokSuggestionAdapter(TiktokHeader.this, R.layout.tiktok_suggestion_adapter, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{R.id.title}, CursorAdapter.FLAG_AUTO_REQUERY, isDark));
        final SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        if(searchAutoComplete != null) {
            // The dropdown background colour depends on isDark.
            int color = isDark ? 0xeeffffff : 0xdd424242;
            searchAutoComplete.setDropDownBackgroundDrawable(new ColorDrawable(color));
            // A threshold of 0 lets the dropdown open while the box is empty, so the stored
            // searches can show before any typing.
            searchAutoComplete.setThreshold(0);
            View root = searchView.findViewById(searchAutoComplete.getDropDownAnchor());
            if(root != null){
                // keep the suggestion dropdown as wide as the screen
                root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        searchAutoComplete.setDropDownWidth(widthPixels);
                    }
                });
            }
        }
        // Selecting and clicking a suggestion both read the row's text column and run it as a
        // search.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // The adapter returns its current cursor moved to the given position, so the text
                // comes from the chosen row.
                Cursor myCursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String query = myCursor.getString(myCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                myCursor.close();
                // The search box collapses before the next screen opens.
                menuItem.collapseActionView();
                openSearch(query);
                return true;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                return onSuggestionSelect(position);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Spaces are removed before counting. "a b c" counts 3 and is searched, while " ab
                // " counts 2 and is ignored. Returning true in both cases keeps SearchView from
                // launching its own search intent.
                if (s.replace(" ", "").length() > 2){
                    menuItem.collapseActionView();
                    openSearch(s);
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Spaces count here. Three or more characters ask the server for suggestions.
                // Fewer, including an empty box, bring back the saved-search cursor.
                if (s.length() >= 3)
                    getSuggestion(s);
                else searchView.getSuggestionsAdapter().swapCursor(tiktokSearchDB.matrixCursor());
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only called with at least three characters, so taking the first character cannot fail. The
     * first character picks the kind of search, and for "@" or "#" that character is dropped
     * before encoding.
     */
    private void getSuggestion(String typed) {
        String url = "";
        // Type codes used in the callback: 0 is music, 1 is user, 2 is tag.
        int type = 0;
        // The query is percent-encoded as it is appended to the URL. For example, "#summer vibes"
        // becomes the tag endpoint plus "summer%20vibes".
        switch (typed.substring(0, 1)) {
            case "@": //user type
                url = TiktokApi.searchUser() + Uri.encode(typed.substring(1));
                type = 1;
                break;
            case "#": //tag type
                url = TiktokApi.searchTag() + Uri.encode(typed.substring(1));
                type = 2;
                break;
            default: //music type
                url = TiktokApi.searchMusic() + Uri.encode(typed);
                break;
        }
        // A final copy lets the anonymous callback read the type.
        final int finalType = type;
        // The request carries the cookies from TiktokConfig and runs asynchronously. The answer is
        // handled in the callback below.
        tiktokRetrofit.tiktokCall(url, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    // A fresh cursor for each answer, filled by at most one of the branches below.
                    MatrixCursor cursor = new MatrixCursor(columnNames);
                    String json = tiktokRetrofit.body(response);
                    if (json != null && !json.isEmpty()){
                        JSONObject jsonObject = new JSONObject(json);
                        // A branch runs only when the request type matches and its top-level key
                        // is present. Anything else leaves the cursor empty.
                        if (finalType == 0 && Json.has(jsonObject, "music")){ //music type
                            JSONArray musicArray = jsonObject.getJSONArray("music");
                            if (musicArray.length() > 0){
                                for (int i = 0; i < musicArray.length(); i++){
                                    JSONObject jsonItem = musicArray.getJSONObject(i);
                                    if (Json.has(jsonItem, "title")){
                                        // Items without a title are skipped, but the index i is
                                        // still used as the id, so ids can skip numbers.
                                        cursor.addRow(new Object[]{i, jsonItem.getString("title"), "default"});
                                    }
                                }
                            }
                        }
                        else if (finalType == 2 && Json.has(jsonObject, "challenge_list")){ //tag type
                            JSONArray challenge_list = jsonObject.getJSONArray("challenge_list");
                            if (challenge_list.length() > 0){
                                for (int i = 0; i < challenge_list.length(); i++) {
                                    JSONObject jsonItem = challenge_list.getJSONObject(i);
                                    if (Json.has(jsonItem, "challenge_info")){
                                        JSONObject challenge_info = jsonItem.getJSONObject("challenge_info");
                                        if (Json.has(challenge_info, "cha_name")){
                                            // The "#" prefix means that picking this row runs the
                                            // same kind of search as typing it.
                                            cursor.addRow(new Object[]{i, "#" + challenge_info.getString("cha_name"), "default"});
                                        }
                                    }
                                }
                            }
                        }
                        else if (finalType == 1 && Json.has(jsonObject, "user_list")){ //user type
                            JSONArray user_list = jsonObject.getJSONArray("user_list");
                            if (user_list.length() > 0){
                                for (int i = 0; i < user_list.length(); i++) {
                                    JSONObject jsonItem = user_list.getJSONObject(i);
                                    if (Json.has(jsonItem, "user_info")){
                                        JSONObject user_info = jsonItem.getJSONObject("user_info");
                                        // Tries nickname, then unique_id, short_id and uid. The
                                        // first key present wins even if its value is empty, and
                                        // an empty name then drops the row instead of falling
                                        // back.
                                        String uname = null;
                                        if (Json.has(user_info, "nickname")){
                                            uname = user_info.getString("nickname");
                                        }
                                        if (uname == null && Json.has(user_info, "unique_id")){
                                            uname = user_info.getString("unique_id");
                                        }
                                        if (uname == null && Json.has(user_info, "short_id")){
                                            uname = user_info.getString("short_id");
                                        }
                                        if (uname == null && Json.has(user_info, "uid")){
                                            uname = user_info.getString("uid");
                                        }
                                        if (uname != null && !uname.isEmpty()){
                                            cursor.addRow(new Object[]{i, "@" + uname, "default"});
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty result leaves the previous suggestions showing rather than clearing
                    // them, and an answer that arrives once the box holds other text is dropped.
                    if (cursor.getCount() > 0 && typed.equals(searchView.getQuery().toString())){
                        searchView.getSuggestionsAdapter().swapCursor(cursor);
                    }
                } catch (JSONException e) {
                    // A malformed answer is only logged, and the suggestions already shown stay in
                    // place.
                    e.printStackTrace();
                }
            }
            // Network failures are ignored, so the suggestions already shown stay in place.
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * The query is saved to the search store first, so it shows among the stored suggestions next
     * time. It is then passed to TiktokSearch under the "query" extra.
     */
    private void openSearch(String s) {
        tiktokSearchDB.add(s);
        Intent intent = new Intent(context, TiktokSearch.class);
        intent.putExtra("query", s);
        startActivity(intent);
        // Slide-in animation for moving forward; TiktokHistory uses the opposite pair when
        // leaving.
        overridePendingTransition(R.anim.fromright, R.anim.toleft);
        if (isSearch) finish();
    }

    @Override
    public void onPause() {
        // The ad helper is paused before the activity itself.
        tiktokAds.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        tiktokAds.onDestroy();
        super.onDestroy();
    }

    /**
     * Sends the user to the home screen, finishes every activity with this task's affinity, and
     * then ends the process. TiktokHistory calls it from its offline dialog.
     */
    public void exit() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onResume() {
        tiktokAds.onResume();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This checks the app's own R.id.home menu item, not android.R.id.home (the up arrow), and
        // opens TiktokMain with a vertical animation.
        if (item.getItemId() == R.id.home){
            startActivity(new Intent(context, TiktokMain.class));
            overridePendingTransition(R.anim.down, R.anim.up);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
