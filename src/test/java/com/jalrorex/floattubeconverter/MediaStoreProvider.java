/*
 * Test content provider that the tests register under the authority "media", so code reading the
 * DATA column of a media URI gets a predictable file path without a real media store. Every query
 * returns a one-row cursor, whatever its projection, selection or sort order; the write methods
 * change nothing and report null or zero rows.
 */
package com.jalrorex.floattubeconverter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** content://media/.../NAME resolves to /sdcard/NAME. */
public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true tells Android the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[] {"/sdcard/" + uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
