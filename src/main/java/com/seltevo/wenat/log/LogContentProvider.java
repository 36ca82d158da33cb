/*
 * Read-only provider that hands out a file descriptor for one log file in the app's private files
 * directory, so another app given the content URI can read it. createContentUri builds the URI
 * that callers attach. openFile ignores both the URI and the mode and opens whatever file
 * getLogFileName names, which a subclass overrides to serve another file. Query, insert, update
 * and delete change nothing and return null or 0.
 */
package com.seltevo.wenat.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app log, files/netkeeper.log, read-only, so a mail app can attach it.
 */
public class LogContentProvider extends ContentProvider {

    public static Uri createContentUri() {
        return Uri.parse("content://com.seltevo.wenat.log/netkeeper.log");
    }

    /**
     * The file served, in the app's files dir.
     */
    protected String getLogFileName() {
        return "netkeeper.log";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // If the file is missing, ParcelFileDescriptor.open throws FileNotFoundException, which
        // reaches the caller of openInputStream.
        File file = new File(getContext().getFilesDir(), getLogFileName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
