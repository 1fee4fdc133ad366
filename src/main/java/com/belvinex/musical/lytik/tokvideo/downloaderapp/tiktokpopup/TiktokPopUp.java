/*
 * Wraps the standard dialog builder with short setters whose buttons first dismiss the dialog and
 * then report the choice to one shared Listener. Every handler calls the listener directly, so it
 * must be set before any button is tapped or Back is pressed under allowBack. allowBack and
 * disableBack both set the builder's single key listener, so whichever is called last takes
 * effect.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

public class TiktokPopUp extends AlertDialog.Builder {

    private Listener listener;

    public TiktokPopUp(@NonNull Context context) {
        super(context);
    }


    public void positive(String txt) {
        setPositiveButton(txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                listener.onPositive();
            }
        });

    }

    public void listener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onPositive();

        void onNegative();

        void onNeutral();

        void onBack();
    }

    public void negative(String txt) {
        setNegativeButton(txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                listener.onNegative();
            }
        });

    }

    public void msg(String txt) {
        setMessage(txt);
    }


    public void neutral(String txt) {
        setNeutralButton(txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                listener.onNeutral();
            }
        });
    }

    public void allowBack() {
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // Only Back dismisses and reports; returning true for all keys still swallows
                // every other key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    listener.onBack();
                }
                return true;
            }
        });
    }

    public void disableBack() {
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // Consumes every key, so Back cannot close the dialog even when it is cancelable.
                return true;
            }
        });
    }

    public void cancel(boolean option) {
        setCancelable(option);
    }
}
