/*
 * Settings screen that, when online, lets the user pick a download folder, toggle the watermark
 * option and choose between animated or still thumbnails, writing each change straight into
 * TiktokConfig. The folder picker takes one of two routes: on Lollipop and later it launches the
 * system document-tree picker, and otherwise, or if that launch throws, it opens
 * DirectoryChooserActivity. onActivityResult tells the two apart by request code and stores either
 * a content URI string or a plain file path. When the connectivity check in onCreate fails, only
 * the offline dialog is shown and none of the controls get listeners.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokWebDialog;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokFileUtils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class TiktokSetting extends TiktokHeader {

    /**
     * Request codes that let onActivityResult tell the library directory chooser (0) from the
     * system tree picker (42). Results with any code other than REQUEST_DIRECTORY go to the
     * tree-picker branch.
     */
    private static final int REQUEST_DIRECTORY = 0;
    private static final int READ_REQUEST_CODE = 42;

    private TiktokConfig tiktokConfig;
    private TiktokFileUtils tiktokFileUtils;
    private Resources resources;
    private Context context;
    /**
     * Kept as a field because onActivityResult updates this label after a folder is picked.
     */
    private TextView savefolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_setting);
        resources = getResources();
        context = this;
        tiktokConfig = new TiktokConfig(this);
        tiktokFileUtils = new TiktokFileUtils(this);
        // Used here only for the connectivity check below and not kept.
        TiktokRetrofit tiktokRetrofit = new TiktokRetrofit(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        Button buttonChange = findViewById(R.id.buttonChange);
        Button buttonHelp = findViewById(R.id.buttonHelp);
        LinearLayout adView = findViewById(R.id.adView);
        savefolder = findViewById(R.id.saveFolder);
        CheckBox chkWatermark = findViewById(R.id.checkboxWatermark);
        RadioGroup radioThumbnail = findViewById(R.id.radioThumbnail);
        TextView kitkat = findViewById(R.id.kitkatWarning);
        // When offline, ads, the path label and all listeners are skipped, and the dialog's exit
        // callback calls exit().
        if (!tiktokRetrofit.online()) {
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    exit();
                }
            });
        } else {
            tiktokAds.smartBanner(adView);
            tiktokAds.requestInterstitial();
            String currentPath = tiktokConfig.savePath();
            // The warning is made visible only when the device runs API 19 exactly.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                kitkat.setVisibility(View.VISIBLE);
            }
            savefolder.setText(currentPath);
            buttonChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception from launching the tree picker, for example when no app
                    // handles ACTION_OPEN_DOCUMENT_TREE, falls back to the library chooser.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, READ_REQUEST_CODE);
                        } else {
                            generalFolder();
                        }
                    } catch (Exception e) {
                        generalFolder();
                    }
                }
            });
            buttonHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Help page loaded from the bundled assets; its Close button only dismisses
                    // the dialog.
                    TiktokWebDialog webDialog = new TiktokWebDialog(context,"file:///android_asset/html/tiktoksaf.html");
                    webDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    webDialog.show();
                }
            });
            // The listener is attached before setChecked, so restoring the saved state also calls
            // setWatermark with that same value whenever it changes the box.
            chkWatermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tiktokConfig.setWatermark(isChecked);
                }
            });
            chkWatermark.setChecked(tiktokConfig.watermark());
            // A value of -1 means no thumbnail choice is stored, so both buttons stay unchecked.
            // Otherwise the stored value is used as a child index, so the restore only matches the
            // listener's values while the picture button is child 0 and the animation button is
            // child 1.
            if (tiktokConfig.animation() != -1) {
                RadioButton radioButton = (RadioButton) radioThumbnail.getChildAt(tiktokConfig.animation());
                radioButton.setChecked(true);
            }
            // Attached after the restore, so restoring the selection does not write back to
            // config. Any other checked id is ignored.
            radioThumbnail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    switch (checkedId) {
                        case R.id.animation:
                            tiktokConfig.setAnimation(1);
                            break;
                        case R.id.picture:
                            tiktokConfig.setAnimation(0);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Fallback picker for pre-Lollipop devices or when the tree picker cannot start. It suggests
     * the app name for a new directory, lets the user rename it and allows read-only directories,
     * so writability is checked only once the result returns.
     */
    private void generalFolder() {
        final Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(resources.getString(R.string.app_name))
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIRECTORY) {
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                String path = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                // A plain path is saved only if TiktokFileUtils reports it writable; otherwise the
                // label and config keep the old folder and a toast shows the rejected path. The
                // false flag marks the value as a file path, not a URI.
                if (tiktokFileUtils.writable(path)) {
                    savefolder.setText(path);
                    tiktokConfig.setPath(path, false);
                } else {
                    String err = resources.getString(R.string.tiktok_setting_writable_failed, path);
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Tree-picker result. Only the read and write grant bits returned by the picker are
            // kept, and they are persisted so the URI stays usable later; the URI string is then
            // stored with the flag set to true.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
                String path = uri.toString();
                savefolder.setText(path);
                tiktokConfig.setPath(path, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is shown first, then finish runs, and the left-to-right slide must
        // follow finish to replace the closing animation.
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow does the same as back.
        if (id == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
