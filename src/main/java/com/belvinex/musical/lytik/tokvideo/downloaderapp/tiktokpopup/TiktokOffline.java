/*
 * Builds a blocking notice with a single exit button and shows it straight from its constructor.
 * The dialog cannot be cancelled, and its key listener consumes every key, Back included. The exit
 * button, which calls the listener's onExit, is therefore the only way out.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;

public class TiktokOffline extends AlertDialog.Builder {

    public TiktokOffline(@NonNull Context context, OfflineListener offlineListener) {
        super(context);
        setCancelable(false);
        setMessage(context.getResources().getString(R.string.offline));
        setPositiveButton(context.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                offlineListener.onExit();
            }
        });
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // Returning true marks every key event as handled.
                return true;
            }
        });
        show();
    }

    public interface OfflineListener {
        void onExit();
    }
}
