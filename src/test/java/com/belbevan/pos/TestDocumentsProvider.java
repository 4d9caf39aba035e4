package com.belbevan.pos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Plays another app's documents: content://AUTHORITY/NAME is the file NAME under files/docs. */
public class TestDocumentsProvider extends ContentProvider {
    /**
     * Must match the authority BridgeTestCase registers with setupContentProvider, or the URIs
     * built by uri will not resolve.
     */
    static final String AUTHORITY = "com.belbevan.pos.test.documents";

    static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static File file(Context context, String name) {
        File directory = new File(context.getFilesDir(), "docs");
        // The docs directory is created on every lookup, so tests can write a file before anything
        // else has touched the provider.
        directory.mkdirs();
        return new File(directory, name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only DISPLAY_NAME is returned, whatever projection is asked for, with the URI's last
        // segment as the name.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every document reports application/json.
        return "application/json";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as r or w, into open flags, so the same
        // file serves both reads and writes.
        return ParcelFileDescriptor.open(file(getContext(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting, deleting and updating are not supported: they do nothing and report no
        // result.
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
