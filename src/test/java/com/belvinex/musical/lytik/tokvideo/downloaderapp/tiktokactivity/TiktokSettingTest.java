/*
 * Exercises the settings screen: its choice of save folder, its watermark and thumbnail-style
 * toggles, and its help dialog. Each value is checked on screen and through a TiktokConfig built
 * on the same application. The first test takes the document-tree path: ACTION_OPEN_DOCUMENT_TREE
 * is launched, and the returned URI is shown, stored and has its permission persisted; fresh
 * screens started afterwards must show the same state. The second test leaves no activity able to
 * handle the tree picker, so the change button starts DirectoryChooserActivity instead. A folder
 * it returns is stored, while an unwritable path is refused with a toast and the setting is left
 * unchanged.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TiktokSettingTest {
    /**
     * Reads back what the screens save, since it is built on the same application they use.
     */
    private TiktokConfig config;

    @Before
    public void server() {
        RoboSupport.startServer();
        // Created once the server is up and before any screen starts, so each test reads only what
        // its own screens store.
        config = new TiktokConfig(RuntimeEnvironment.getApplication());
    }

    @Test
    public void treeFolderWatermarkAndThumbnailStyleAreKeptAndHelpShows() {
        TiktokSetting screen = start();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Before any choice, the folder shown is the app's name under the public Downloads
        // directory.
        assertEquals(new File(downloads, screen.getString(R.string.app_name)).getAbsolutePath(), text(screen));
        screen.findViewById(R.id.buttonChange).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        // The grant flags mirror a picker's result; the check below expects the screen to have
        // persisted a permission for exactly this tree.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), text(screen));
        assertTrue(config.treeUri());
        assertEquals(tree, screen.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // These toggles must survive into the separate screen started next.
        screen.findViewById(R.id.checkboxWatermark).performClick();
        screen.findViewById(R.id.animation).performClick();

        // A new activity holds none of the first screen's views, so matching values show the
        // choices were saved rather than merely displayed.
        TiktokSetting again = start();
        assertEquals(tree.toString(), text(again));
        assertTrue(checked(again, R.id.checkboxWatermark));
        assertTrue(checked(again, R.id.animation));
        // Choosing picture makes a third screen show it checked, the stored animation value read
        // 0, and the watermark stay on.
        again.findViewById(R.id.picture).performClick();
        assertTrue(checked(start(), R.id.picture));
        assertTrue(config.watermark());
        assertEquals(0, config.animation());

        again.findViewById(R.id.buttonHelp).performClick();
        AlertDialog help = (AlertDialog) RoboSupport.dialog();
        // The help text is an HTML asset loaded into a WebView inside the dialog, found by walking
        // its decor view.
        assertEquals("file:///android_asset/html/tiktoksaf.html", shadowOf(find(help.getWindow().getDecorView())).getLastLoadedUrl());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal is posted to the main looper, so the looper is idled before checking that
        // the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
    }

    @Test
    public void chooserFallbackKeepsOnlyWritableFolders() {
        // With activity checks on, starting an intent that nothing resolves fails as it would on a
        // device, which sends the change button to the directory chooser.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        TiktokSetting screen = start();
        screen.findViewById(R.id.buttonChange).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), request.getComponent().getClassName());
        // The chooser is built from the recorded request, and its confirm button produces the
        // result whose selected-directory extra becomes the expected folder.
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, request).setup().get();
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        String folder = shadowOf(chooser).getResultIntent().getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
        // The chooser's own result code and intent are handed to the settings screen as Android
        // would deliver them.
        shadowOf(screen).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(folder, text(screen));
        assertEquals(folder, config.savePath());
        // A plain folder path leaves tree-URI mode off.
        assertFalse(config.treeUri());

        // A hand-made result naming a folder that does not exist must be rejected: a toast names
        // the path, and both the shown text and the stored path keep the earlier folder.
        shadowOf(screen).receiveResult(request, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, "/no/such/folder"));
        assertEquals("Cannot write to /no/such/folder. Please choose another folder.", ShadowToast.getTextOfLatestToast());
        assertEquals(folder, text(screen));
        assertEquals(folder, config.savePath());
    }

    private static TiktokSetting start() {
        return Robolectric.buildActivity(TiktokSetting.class).setup().get();
    }

    /**
     * Shows either a folder path or a tree URI string, depending on which kind was chosen last.
     */
    private static String text(TiktokSetting screen) {
        return ((TextView) screen.findViewById(R.id.saveFolder)).getText().toString();
    }

    private static boolean checked(TiktokSetting screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /**
     * Depth-first search for the first WebView under the view; returns null if there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
