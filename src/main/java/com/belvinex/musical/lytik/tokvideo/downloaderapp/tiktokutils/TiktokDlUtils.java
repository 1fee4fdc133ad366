/*
 * Reads download records from TiktokDlDB by id and checks them against storage through
 * TiktokFileUtils. A record has one of two kinds of save location: a plain folder path, or a
 * document URI when its isUri field is "1". path and hasFinish only read records and storage.
 * validator readies the target before a download by removing an old file of the same name.
 * validator and exists also delete records as a side effect.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TiktokDlUtils
{
    private final TiktokFileUtils tiktokFileUtils;
    private final Context context;
    private final TiktokConfig tiktokConfig;
    private final TiktokDlDB tiktokDlDB;

    public TiktokDlUtils(Context context)
    {
        this.context        = context;
        tiktokFileUtils = new TiktokFileUtils(context);
        tiktokConfig    = new TiktokConfig(context);
        tiktokDlDB      = new TiktokDlDB(context);
    }

    /**
     * Shows msg as a long toast on the stored context; validator uses it for every failure it
     * reports.
     */
    private void showInfo(String msg)
    {

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public String path(String id)
    {
        String path = null;

        if(tiktokDlDB.exists(id)){
            HashMap<String, String> fileProperties = tiktokDlDB.data(id);
            String filename = fileProperties.get("filename");
            // The record must hold a numeric size, since Long.parseLong throws
            // NumberFormatException on a missing or non-numeric value.
            long fileSize = Long.parseLong(fileProperties.get("size"));
            String state = fileProperties.get("state");
            String savePath = fileProperties.get("savePath");
            boolean isUri = fileProperties.get("isUri").equals("1");

            if(StringUtils.equals(state, TiktokDLServices.DOWNLOAD_FINISH)){

                if(!isUri){
                    // A deleted file leaves path null, so the network copy is used instead.
                    if(tiktokFileUtils.exists(tiktokFileUtils.file(savePath, filename))){
                        path = "file://" + savePath + "/" + filename;
                    }
                } else {
                    DocumentFile documentFile = tiktokFileUtils.getDocumentFile(savePath);

                    // A URI file must also match the recorded size, so a file of the right name
                    // but another length is not returned; size gives 0 when the file cannot be
                    // opened.
                    if(tiktokFileUtils.exists(documentFile, filename) && tiktokFileUtils.size(documentFile, filename).longValue() == fileSize){
                        // getRealUri returns null when the document cannot be mapped to a path, so
                        // path can stay null here too.
                        path = tiktokFileUtils.getRealUri(documentFile, filename).toString();
                    }
                }

            }
        }

        return path;
    }

    /**
     * True only when the record exists and its state equals DOWNLOAD_FINISH; it never deletes a
     * record.
     */
    public boolean hasFinish(String id)
    {
        boolean hasFinish = false;

        if(tiktokDlDB.exists(id)){
            String status = tiktokDlDB.state(id);
            if(status != null && !status.isEmpty()){
                hasFinish = StringUtils.equals(status, TiktokDLServices.DOWNLOAD_FINISH);
            }
        }

        return hasFinish;
    }

    /**
     * Returns true when the save folder exists and, afterwards, holds no file named filename. A
     * missing folder removes the record and resets the configured path, and every false result
     * shows a toast.
     */
    public boolean validator(String id)
    {
        boolean pass = false;

        if(!tiktokDlDB.exists(id)){
            showInfo(context.getResources().getString(R.string.tiktok_dl_id_not_found, id));

        } else {

            HashMap<String, String> fileProperties = tiktokDlDB.data(id);
            String filename = fileProperties.get("filename");
            String savePath = fileProperties.get("savePath");
            boolean isUri = fileProperties.get("isUri").equals("1");

            if(isUri){
                DocumentFile documentFile = tiktokFileUtils.getDocumentFile(savePath);

                if(documentFile == null || !documentFile.isDirectory()){
                    tiktokDlDB.delete(id);
                    tiktokConfig.resetPath();
                    showInfo(context.getResources().getString(R.string.tiktok_dl_folder_not_found, savePath));

                } else {

                    if(!tiktokFileUtils.exists(documentFile, filename)){
                        pass = true;

                    } else if(tiktokFileUtils.delete(documentFile, filename)){
                        pass = true;

                    } else {
                        showInfo(context.getResources().getString(R.string.tiktok_file_exists_delete_failed, filename, savePath));
                    }

                }

            } else {
                File folder = new File(savePath);

                if(!folder.exists() || !folder.isDirectory()){
                    tiktokDlDB.delete(id);
                    tiktokConfig.resetPath();
                    showInfo(context.getResources().getString(R.string.tiktok_dl_folder_not_found, savePath));

                } else {

                    File file = tiktokFileUtils.file(savePath, filename);
                    if(!file.exists()){
                        pass = true;

                    } else if(file.delete()){
                        pass = true;

                    } else {
                        showInfo(context.getResources().getString(R.string.tiktok_file_exists_delete_failed, filename, savePath));
                    }

                }
            }
        }

        return pass;
    }

    /**
     * Failed, stopped and empty states delete the record and return false, so the id can be
     * downloaded again; any other state returns true.
     */
    public boolean exists(String id)
    {
        boolean exists = false;

        if(tiktokDlDB.exists(id)){
            String status = tiktokDlDB.state(id);
            if(status != null && !status.isEmpty()){

                if(StringUtils.equals(status, TiktokDLServices.DOWNLOAD_FAILED) || StringUtils.equals(status, TiktokDLServices.DOWNLOAD_STOP)){
                    tiktokDlDB.delete(id);

                } else if(StringUtils.equals(status, TiktokDLServices.DOWNLOAD_FINISH)) {
                    exists = true;

                } else {
                    exists = true;

                }

            } else {
                tiktokDlDB.delete(id);
            }
        }

        return exists;
    }
}
