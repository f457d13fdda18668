/*
 * Turns a URI into a local file path: a file URI gives its own path, a content URI is queried
 * through the content resolver for the MediaStore DATA column of its first row, and a null URI,
 * any other scheme, a null cursor or an empty result give null.
 */
package com.selravel.office.video;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a file: or content: URI; null where there is none.
 */
public class UriUtils {
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) return null;
            try {
                if (cursor.moveToFirst()) return cursor.getString(0);
            } finally {
                // Runs in finally, so the cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return null;
    }
}
