/*
 * Drives the user profile screen under Robolectric against the local HTTP server that RoboSupport
 * starts before each test, opening the screen with a user id in the "aweme_id" extra. The helpers
 * open the screen, read its text views and reach the adapters of the video-list fragments inside
 * its pager. Tests poll with RoboSupport.await because the profile, tab lists and avatar fill in
 * after setup returns. One test follows a profile from header through tabs, avatar colours, the QR
 * copy and saving, then reopens it; the others check location handling and loads that fail.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokUserDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Native graphics mode makes Robolectric decode and draw real bitmaps, so the pixels of the
 * blurred avatar can be read below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiktokViewUserTest {
    /**
     * User ids that the server's data answers for; each test opens one and checks the profile that
     * comes back.
     */
    static final String MAI = "6804120937718252545", TOM = "6791358024680135791", PAWS = "6758246801357924680";

    /**
     * The server must be up before any screen is built, because the screen requests its profile as
     * soon as it is set up.
     */
    @Before
    public void server() {
        RoboSupport.startServer();
    }

    /**
     * setup() runs the whole create, start and resume lifecycle; a null uid still yields an intent
     * whose extra reads back as null, which the last test relies on.
     */
    static TiktokViewUser open(String uid) {
        Intent intent = new Intent().putExtra("aweme_id", uid);
        return Robolectric.buildActivity(TiktokViewUser.class, intent).setup().get();
    }

    static String text(TiktokViewUser a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts only TiktokFragmentVideo instances, in fragment-manager order, and works on a copy so
     * the manager's own list is untouched. It returns null while the i-th fragment is missing or
     * has no view yet, so await can poll it without throwing.
     */
    static RecyclerView.Adapter<?> tab(TiktokViewUser a, int i) {
        List<Fragment> fragments = new ArrayList<>(a.getSupportFragmentManager().getFragments());
        fragments.removeIf(f -> !(f instanceof TiktokFragmentVideo));
        if (fragments.size() <= i || fragments.get(i).getView() == null) return null;
        return ((RecyclerView) fragments.get(i).getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void profileShowsHeaderTabsAvatarQrAndSavesTheUser() {
        TiktokViewUser a = open(MAI);
        // The header fields below are read without waiting, so they must already be set by the
        // time the title appears.
        RoboSupport.await(() -> text(a, R.id.title).equals("Mai Nguyen"));
        assertEquals("ID: 382910457", text(a, R.id.shortId));
        assertEquals("Vietnam", text(a, R.id.location));
        assertEquals("838K likes", text(a, R.id.likes));
        assertEquals("152K followers", text(a, R.id.followers));
        assertEquals("312 following", text(a, R.id.following));
        assertEquals("1999-04-12", text(a, R.id.bday));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_bday).getVisibility());

        TabLayout tabs = a.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        // Both tabs must finish loading: 7 items in the first list and 9 in the second, as served
        // for this user.
        RoboSupport.await(() -> tab(a, 0) != null && tab(a, 0).getItemCount() == 7 && tab(a, 1) != null && tab(a, 1).getItemCount() == 9);
        assertTrue(RoboSupport.texts(a.findViewById(R.id.viewPager)).contains("Mirror practice #dance"));
        tabs.getTabAt(1).select();
        // Selecting the second tab must move the pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());

        ImageView thumbnail = a.findViewById(R.id.thumbnail), background = a.findViewById(R.id.imageBackground);
        // The avatar and the tab colour arrive after the text, so the test waits for a bitmap in
        // the thumbnail and a plain colour on the tab strip.
        RoboSupport.await(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && tabs.getBackground() instanceof ColorDrawable);
        Bitmap blurred = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The avatar comes back blurred into a bitmap 12 pixels wide. The shift by 16 and the mask
        // keep the red channel of the centre pixel (6, 6); a value strictly between 0x79 and 0xff
        // shows the brown disc blended with the white around it.
        assertEquals(12, blurred.getWidth());
        int centre = blurred.getPixel(6, 6) >> 16 & 0xff;
        assertTrue("brown disc on white, blurred", centre > 0x79 && centre < 0xff);
        // The background shows the very same bitmap object, so the blur is not done twice.
        assertSame(blurred, ((BitmapDrawable) background.getDrawable()).getBitmap());
        // the avatar holds only white and a skin-tone brown, which Palette filters out: black fallback
        assertEquals(0xff000000, ((ColorDrawable) tabs.getBackground()).getColor());
        // The status bar and navigation bar take the same fallback colour as the tabs.
        assertEquals(0xff000000, a.getWindow().getStatusBarColor());
        assertEquals(0xff000000, a.getWindow().getNavigationBarColor());

        // Clicking the short id opens a dialog whose QR button copies the profile to the clipboard
        // as key:value lines, each ending in a newline.
        a.findViewById(R.id.shortId).performClick();
        RoboSupport.dialog().findViewById(R.id.qr).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("short_id:382910457\nnickname:Mai Nguyen\nunique_id:mai.dances\nuid:" + MAI
                + "\nurl:https://www.tiktokv.com/share/user/" + MAI + "\nlocation:Vietnam\n",
                clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Saving shows a toast, hides the add button and writes one row to TiktokUserDB. The user
        // list screen then shows that row as title, short id and location on three lines.
        View add = a.findViewById(R.id.addUser);
        add.performClick();
        assertEquals("User saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, add.getVisibility());
        List<HashMap<String, String>> saved = new TiktokUserDB(a).list();
        assertEquals(1, saved.size());
        assertEquals("Mai Nguyen", saved.get(0).get("title"));
        assertEquals("Vietnam", saved.get(0).get("location"));
        assertTrue(RoboSupport.texts(Robolectric.buildActivity(TiktokUserList.class).setup().get()
                .findViewById(R.id.recyclerView)).contains("Mai Nguyen\n382910457\nVietnam"));

        // When a user is already saved, opening the profile again starts with the add button
        // hidden.
        TiktokViewUser again = open(MAI);
        RoboSupport.await(() -> text(again, R.id.title).equals("Mai Nguyen"));
        assertEquals(View.GONE, again.findViewById(R.id.addUser).getVisibility());
    }

    @Test
    public void locationComesFromTheSharePageWhenAbsentAndIndonesiaIsRenamed() {
        TiktokViewUser tom = open(TOM);
        // The location is awaited because it can arrive after the rest of the header; with no
        // birthday the birthday row stays hidden.
        RoboSupport.await(() -> text(tom, R.id.location).equals("United Kingdom"));
        assertEquals(View.GONE, tom.findViewById(R.id.layout_bday).getVisibility());
        tom.findViewById(R.id.addUser).performClick();
        // The saved row must carry the same location that the screen shows.
        assertEquals("United Kingdom", new TiktokUserDB(tom).list().get(0).get("location"));

        TiktokViewUser paws = open(PAWS);
        RoboSupport.await(() -> text(paws, R.id.title).equals("Pawsome Pets"));
        assertEquals("Indonesia", text(paws, R.id.location));
    }

    @Test
    public void unknownOrMissingUserClosesTheScreen() {
        // An id the server doesn't know finishes the screen after loading, with a toast naming the
        // id.
        TiktokViewUser unknown = open("123");
        RoboSupport.await(unknown::isFinishing);
        assertEquals("Could not load user 123", ShadowToast.getTextOfLatestToast());

        // With no id at all the screen finishes during setup itself, so nothing is awaited, and
        // the toast ends right after "user ".
        TiktokViewUser none = open(null);
        assertTrue(none.isFinishing());
        assertEquals("Could not load user ", ShadowToast.getTextOfLatestToast());
    }
}
