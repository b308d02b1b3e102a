/*
 * One shared instance whose lastUri is queried again on every getInstance call. findLast asks the
 * image table and the video table for rows under DCIM/Camera, each sorted newest first, and keeps
 * the later of the two first rows.
 */
package com.dorratec.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Where photos and videos are saved, and the newest of them as MediaStore lists it.
 */
class MediaHelper {

    private static MediaHelper instance;
    /** The newest photo or video saved in getSaveDir(), or null when there is none. */
    Uri lastUri;

    static String getSaveDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
    }

    static MediaHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaHelper();
        }
        instance.lastUri = findLast(context.getContentResolver());
        return instance;
    }

    private static Uri findLast(ContentResolver resolver) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED};
        // The trailing % makes LIKE match every path below the folder, subfolders included.
        String[] args = {getSaveDir() + "/%"};
        Uri last = null;
        long lastDate = -1;
        for (Uri table : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            Cursor cursor = resolver.query(table, projection, MediaStore.MediaColumns.DATA + " LIKE ?", args,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
            // A table that returns no cursor is skipped, and the other table's result stands.
            if (cursor == null) {
                continue;
            }
            // Because the test is a strict >, the image wins on equal DATE_ADDED since it is
            // queried first: if both are at 1000, the image is kept.
            if (cursor.moveToFirst() && cursor.getLong(1) > lastDate) {
                lastDate = cursor.getLong(1);
                last = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            cursor.close();
        }
        return last;
    }
}
