package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiktokSplashScreenTest {

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    @Test
    public void launcherEndsAtTheUnauthorizedPopup() {
        Robolectric.buildActivity(TiktokSplashScreen.class).setup();
        RoboSupport.await(() -> RoboSupport.dialog() != null);
        Dialog dialog = RoboSupport.dialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("This copy of the app is not authorized.", message.getText().toString());
        assertEquals("Exit", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.isShowing());
    }
}
