/*
 * Handles file access for two kinds of storage: document URIs through DocumentFile and
 * DocumentsContract, and plain paths through java.io.File. Most lookups come in pairs. One form
 * takes the location as a string and resolves it with getDocumentFile on each call. The other
 * takes a DocumentFile the caller already resolved, so one lookup can serve several checks.
 * realPath maps a document or content URI back to a filesystem path by asking the storage,
 * downloads or media providers; getRealPath and getRealUri build on it.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TiktokFileUtils
{
    private final Context context;

    public TiktokFileUtils(Context applicationContext)
    {
        this.context = applicationContext;
    }

    /**
     * Tries a tree URI first, then a single-document URI, then a File built from the raw string.
     * An IllegalArgumentException from fromTreeUri also falls back to the File form, so every path
     * through here yields some DocumentFile.
     */
    public DocumentFile getDocumentFile(String treeUriStr)
    {
        DocumentFile documentFile;
        Uri uri = Uri.parse(treeUriStr);

        if(uri != null){
            try {
                documentFile = DocumentFile.fromTreeUri(context, uri);

                if(documentFile == null){
                    documentFile = DocumentFile.fromSingleUri(context, uri);
                }

                if(documentFile == null){
                    documentFile = DocumentFile.fromFile(new File(treeUriStr));
                }

            } catch (IllegalArgumentException ex){
                documentFile = DocumentFile.fromFile(new File(treeUriStr));
            }
        } else {
            documentFile = DocumentFile.fromFile(new File(treeUriStr));
        }

        return documentFile;
    }

    /**
     * Lists every child of the resolved folder and stops at the first exact name match; with
     * StringUtils.equals a null name matches only a null filename.
     */
    public boolean exists(String treeUriStr, String filename)
    {
        boolean exists = false;
        DocumentFile documentFile = getDocumentFile(treeUriStr);
        if(documentFile != null){

            for (DocumentFile file : documentFile.listFiles()){
                if(file != null && StringUtils.equals(file.getName(), filename)){
                    exists = true;
                    break;
                }
            }

        }

        return exists;
    }

    /**
     * Same scan on a DocumentFile the caller already resolved, as TiktokDlUtils does to test
     * existence and size with one lookup.
     */
    public boolean exists(DocumentFile documentFile, String filename)
    {
        boolean exists = false;

        if(documentFile != null){

            for (DocumentFile file : documentFile.listFiles()){
                if(file != null && StringUtils.equals(file.getName(), filename)){
                    exists = true;
                    break;
                }
            }

        }

        return exists;
    }

    /**
     * Returns the URI of the named child, or null when findFile finds none; the result of
     * getDocumentFile is used without a null check.
     */
    private Uri getUri(String treeUriStr, String filename)
    {
        Uri fileUri = null;
        DocumentFile documentFile = getDocumentFile(treeUriStr).findFile(filename);
        if(documentFile != null){
            fileUri = documentFile.getUri();
        }
        return fileUri;
    }

    /**
     * documentFile must not be null, since findFile is called on it directly.
     */
    private Uri getUri(DocumentFile documentFile, String filename)
    {
        Uri fileUri = null;
        DocumentFile file = documentFile.findFile(filename);

        if(file != null){
            fileUri = file.getUri();
        }

        return fileUri;
    }

    /**
     * Deletes the first child with a matching name and returns what deleteDocument reports.
     * IllegalStateException and FileNotFoundException leave the result false. Below KitKat the
     * condition never matches, so nothing is deleted.
     */
    public boolean delete(String treeUriStr, String filename)
    {
        boolean delete = false;
        DocumentFile documentFile = getDocumentFile(treeUriStr);
        if(documentFile != null){
            ContentResolver contentResolver = context.getContentResolver();

            for (DocumentFile file : documentFile.listFiles()){
                if(file != null && StringUtils.equals(file.getName(), filename) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

                    try {
                        delete = DocumentsContract.deleteDocument(contentResolver, file.getUri());
                    } catch (IllegalStateException | FileNotFoundException ignored){
                    }

                    break;
                }
            }

        }

        return delete;
    }

    /**
     * Here success means deleteDocument returned without throwing. validator uses this result to
     * decide whether a download may go ahead.
     */
    public boolean delete(DocumentFile documentFile, String filename)
    {
        boolean delete = false;
        if(documentFile != null){
            ContentResolver contentResolver = context.getContentResolver();

            for (DocumentFile file : documentFile.listFiles()){
                if(file != null && StringUtils.equals(file.getName(), filename) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

                    try {
                        DocumentsContract.deleteDocument(contentResolver, file.getUri());
                        delete = true;
                    } catch (IllegalStateException | FileNotFoundException e){
                        e.printStackTrace();
                    }

                    break;
                }
            }

        }

        return delete;
    }

    /**
     * Gets the size by opening a read-only file descriptor and taking its stat size, then closes
     * it. A missing folder, file or descriptor, or an IOException, gives 0.
     */
    public Long size(String treeUriStr, String filename)
    {
        long size = 0L;

        try {

            DocumentFile documentFile = getDocumentFile(treeUriStr);
            if(documentFile != null){
                Uri uri = getUri(documentFile, filename);
                // A missing file gives a null URI, which skips the open and leaves size at 0.
                ParcelFileDescriptor pfd = uri == null ? null : context.getContentResolver().openFileDescriptor(uri, "r");

                if(pfd != null){
                    size = pfd.getStatSize();
                    pfd.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Same as the string form without resolving the folder; getUri needs a non-null documentFile.
     */
    public Long size(DocumentFile documentFile, String filename)
    {
        long size = 0L;

        try {
            Uri uri = getUri(documentFile, filename);
            ParcelFileDescriptor pfd = uri == null ? null : context.getContentResolver().openFileDescriptor(uri, "r");

            if(pfd != null){
                size = pfd.getStatSize();
                pfd.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * True only for an existing directory that reports canWrite and where the probe below also
     * succeeds. An IOException, or the NullPointerException a null path causes in new File, leaves
     * false.
     */
    public boolean writable(String folderPath)
    {
        boolean isWriteable = false;

        try{
            File folder = new File(folderPath);

            if(folder.isDirectory() && folder.canWrite()) {
                // Write and remove a probe file to confirm the folder accepts writes
                File file = new File(folder, "2131689502.txt");
                FileWriter writer = new FileWriter(file);
                writer.append("");
                writer.flush();
                writer.close();
                // The result of delete is not checked, so true is returned even if the probe stays
                // behind.
                file.delete();
                isWriteable = true;
            }
        } catch (IOException | NullPointerException e){
            e.printStackTrace();
        }

        return isWriteable;
    }

    /**
     * Joins folder and name with "/" without touching storage, so "/sdcard/dl" and "a.mp4" give
     * "/sdcard/dl/a.mp4"; only meaningful for plain paths.
     */
    public File file(String treeUriStr, String filename)
    {
        return new File(treeUriStr + "/" + filename);
    }

    public boolean exists(File file)
    {
        return file.exists();
    }

    public Long size(File file)
    {
        return file.length();
    }

    /**
     * Finds the named child under a string location and maps its URI to a path; null when the file
     * is missing or cannot be mapped.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getRealPath(String treeUriStr, String filename)
    {
        String realPath = null;

        Uri uri = getUri(treeUriStr, filename);
        if(uri != null){
            realPath = realPath(uri);
        }

        return realPath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getRealPath(DocumentFile documentFile, String filename)
    {
        String realPath = null;

        Uri uri = getUri(documentFile, filename);
        if(uri != null){
            realPath = realPath(uri);
        }

        return realPath;
    }

    public Uri getRealUri(DocumentFile documentFile, String filename)
    {
        Uri realUri = null;

        String realPath = getRealPath(documentFile, filename);
        if(realPath != null){
            realUri = Uri.parse("file://" + realPath);
        }

        return realUri;
    }

    /**
     * Grants read and write access on uri to every activity that matches the intent, since a
     * chooser may hand it to any of them; it must run before the activity starts.
     */
    public void grantedPermission(Intent intent, Uri uri)
    {
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * On KitKat and later, document URIs are mapped by provider: external storage, downloads or
     * media. Other content URIs are queried for their _data column, and file URIs return their own
     * path. Any case that cannot be mapped returns null.
     */
    public String realPath(Uri uri)
    {
        String result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {
                // External storage document ids have the form volume:relative-path. For example,
                // "primary:Download/a.mp4" gives the external storage directory plus
                // "/Download/a.mp4".
                String[] idParts = DocumentsContract.getDocumentId(uri).split(":");
                String type = idParts[0];

                if ("primary".equalsIgnoreCase(type)) {
                    result = Environment.getExternalStorageDirectory() + "/" + idParts[1];
                } else {
                    final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                    try {
                        // Look up the mounted volume whose UUID matches the document's storage id
                        Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                        // The volume list and the StorageVolume getters are reached by reflection.
                        // Any exception is caught below and leaves the result null.
                        Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                        Method getUuid = storageVolumeClazz.getMethod("getUuid");
                        Method getState = storageVolumeClazz.getMethod("getState");
                        Method getPath = storageVolumeClazz.getMethod("getPath");
                        Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                        Method isEmulated = storageVolumeClazz.getMethod("isEmulated");

                        Object volumes = getVolumeList.invoke(storageManager);
                        final int length = Array.getLength(volumes);

                        for (int i = 0; i < length; i++) {
                            Object storageVolumeElement = Array.get(volumes, i);

                            final boolean mounted = Environment.MEDIA_MOUNTED.equals(getState.invoke(storageVolumeElement)) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(getState.invoke(storageVolumeElement));

                            // Only mounted volumes that are not both primary and emulated are
                            // compared, and a UUID match returns at once with that volume's path
                            // plus the relative part.
                            if (mounted && (!(Boolean) isPrimary.invoke(storageVolumeElement) || !(Boolean) isEmulated.invoke(storageVolumeElement))) {

                                String uuid = (String) getUuid.invoke(storageVolumeElement);
                                if ((uuid != null) && uuid.equals(type)) {
                                    return getPath.invoke(storageVolumeElement) + "/" + idParts[1];
                                }

                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Expects a numeric document id; any other id leaves the result null.
                try {
                    // The id is appended to the public downloads content URI, and the _data column
                    // of that row gives the path.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    result = getDataColumn(contentUri, null, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if (isMediaDocument(uri)) {

                // Media ids look like "video:42". The prefix picks the MediaStore table, and the
                // number selects the row by _id.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] idParts = docId.split(":");
                String type = idParts[0];

                Uri contentUri = null;
                // Types other than image, video or audio leave contentUri and the result null.
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                String selection = "_id=?";
                String[] selectionArgs = new String[]{idParts[1]};
                if (contentUri != null) {
                    result = getDataColumn(contentUri, selection, selectionArgs);
                }

            }

        } else if ("content".equalsIgnoreCase(uri.getScheme())) {

            // The photos provider gives its path as the last URI segment rather than through a
            // _data query.
            if (isGooglePhotosUri(uri)) {
                result = uri.getLastPathSegment();
            } else {
                result = getDataColumn(uri, null, null);
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            result = uri.getPath();
        }

        return result;
    }

    /**
     * Queries only the _data column and returns it from the first row, or null for a null or empty
     * cursor. The finally block closes the cursor, including on the early return. A provider
     * without _data makes getColumnIndexOrThrow throw IllegalArgumentException, which reaches the
     * caller.
     */
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;

        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return null;
    }

    /**
     * This check and the three below it compare the URI authority with a fixed provider authority
     * to choose the branch in realPath.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

}
