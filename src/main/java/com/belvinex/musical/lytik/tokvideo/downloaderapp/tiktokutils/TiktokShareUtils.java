/*
 * Shares a finished download's video with other apps. sendVideo targets one named app component
 * and offers an install dialog if that package is absent; shareTo opens a system chooser. Both
 * read the record from TiktokDlDB and act only on the finished state. They build the stream URI
 * from the mapped real path of a document location, or from the plain folder path. Access on that
 * URI is granted to the receiver before the activity starts.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TiktokShareUtils
{
    private final Context context;
    private final TiktokDlDB tiktokDlDB;
    private final Resources resources;
    private final TiktokFileUtils tiktokFileUtils;

    public TiktokShareUtils(Context context)
    {
        this.context = context;
        tiktokDlDB = new TiktokDlDB(context);
        resources = context.getResources();
        tiktokFileUtils = new TiktokFileUtils(context);
    }

    /**
     * packageName and className must name an activity that accepts ACTION_SEND. A missing package
     * only shows the install dialog. An unknown id or an unfinished download shows a toast instead
     * of sending.
     */
    public void sendVideo(String id, String packageName, String className, String appname)
    {

        if(hasInstalled(packageName)){

            if(!tiktokDlDB.exists(id)){
                showInfo(resources.getString(R.string.tiktok_dl_id_not_found, id));

            } else {

                HashMap<String, String> fileProperties = tiktokDlDB.data(id);
                String filename = fileProperties.get("filename");
                String state = fileProperties.get("state");
                String savePath = fileProperties.get("savePath");
                boolean isUri = fileProperties.get("isUri").equals("1");

                if(StringUtils.equals(state, TiktokDLServices.DOWNLOAD_FINISH)){

                    if (isUri) {
                        String realPath = tiktokFileUtils.getRealPath(savePath, filename);
                        if (realPath != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setClassName(packageName, className);
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("video/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            Uri contentUri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
                            } else {
                                contentUri = Uri.fromFile(new File(realPath));
                            }
                            // The grant goes to the one target package, since the intent names its
                            // component directly.
                            context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            context.startActivity(shareIntent);
                        } else {
                            showInfo(resources.getString(R.string.tiktok_video_uri_null, filename, savePath));
                        }
                    } else {
                        Intent shareIntent = new Intent();
                        shareIntent.setClassName(packageName, className);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        Uri contentUri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // A plain location's file is the folder and name joined with "/",
                            // matching TiktokFileUtils.file.
                            String realPath = savePath + "/" + filename;
                            contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
                        } else {
                            contentUri = Uri.parse("file://" + savePath + "/" + filename);
                        }
                        context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                        context.startActivity(shareIntent);
                    }

                } else {
                    showInfo(resources.getString(R.string.tiktok_video_download_in_progress));
                }
            }

        } else {
            dialogInstall(packageName, appname);
        }
    }

    /**
     * Lets the user pick any app through a chooser titled with the app name. States other than
     * finished return without any message, and a failure to start the chooser shows the
     * open-failed toast.
     */
    public void shareTo(String id)
    {
        if(!tiktokDlDB.exists(id)){
            showInfo(resources.getString(R.string.tiktok_dl_id_not_found, id));

        } else {

            HashMap<String, String> fileProperties = tiktokDlDB.data(id);
            String filename = fileProperties.get("filename");
            String state = fileProperties.get("state");
            String savePath = fileProperties.get("savePath");
            boolean isUri = fileProperties.get("isUri").equals("1");

            if(StringUtils.equals(state, TiktokDLServices.DOWNLOAD_FINISH)){
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("video/*");

                if(isUri){
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    String realPath = tiktokFileUtils.getRealPath(savePath, filename);
                    // A document location that cannot be mapped to a path stops the share here
                    // with a toast.
                    if (realPath == null) {
                        showInfo(resources.getString(R.string.tiktok_video_uri_null, filename, savePath));
                        return;
                    }
                    Uri contentUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
                    } else {
                        contentUri = Uri.fromFile(new File(realPath));
                    }

                    // The receiver is not known until the user picks one, so access is granted to
                    // every activity matching the intent.
                    tiktokFileUtils.grantedPermission(shareIntent, contentUri);

                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                } else {
                    Uri contentUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String realPath = savePath + "/" + filename;
                        contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
                    } else {
                        contentUri = Uri.parse("file://" + savePath + "/" + filename);
                    }

                    tiktokFileUtils.grantedPermission(shareIntent, contentUri);

                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                }

                try {
                    context.startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.app_name)));

                } catch (Exception e){
                    Toast.makeText(context, resources.getString(R.string.tiktok_open_video_failed, filename), Toast.LENGTH_LONG).show();
                }


            }
        }


    }

    private void showInfo(String msg)
    {

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for the package's info and treats NameNotFoundException as not installed.
     */
    public boolean hasInstalled(String app)
    {
        boolean installed;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(app, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Builds a dialog with Install and Close buttons. Install opens the store app's page for the
     * package through a market: link and falls back to the web store page when nothing handles
     * that link. The context must be able to host a dialog.
     */
    public void dialogInstall(final String app, String appname)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.tiktok_need_install_app, appname));
        builder.setPositiveButton(context.getResources().getString(R.string.install), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));

                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));

                }

            }

        });
        builder.setNeutralButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
