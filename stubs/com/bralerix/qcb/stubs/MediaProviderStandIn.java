package com.bralerix.qcb.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks. It keeps
 * MediaStore rows (_id, _display_name, mime_type, relative_path, duration, date_added) for the
 * files it is given in an SQLite table, answers queries on a collection (images, video, audio, or
 * file for all of them) with the query's own projection, selection, arguments and sort order, and
 * opens the files behind the rows. Register it with Robolectric.setupContentProvider(.., "media").
 */
public class MediaProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;
    private long lastDateAdded;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, collection TEXT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, duration INTEGER, date_added INTEGER)");
        return true;
    }

    /** Adds a file to a collection (images, video, audio or file); later files sort first by date_added. */
    public Uri add(String collection, File file, String mimeType) {
        ContentValues row = new ContentValues();
        row.put("collection", collection);
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("mime_type", mimeType);
        row.put("relative_path", file.getParentFile().getName() + "/");
        row.put("date_added", ++lastDateAdded);
        long id = db.insert("media", null, row);
        return ContentUris.withAppendedId(collectionUri(collection), id);
    }

    private static Uri collectionUri(String collection) {
        return Uri.parse("content://media/external/" + collection + ("file".equals(collection) ? "" : "/media"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String collection = uri.getPathSegments().get(1);
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        } else if (!"file".equals(collection)) {
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            args[0] = collection;
            if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            selection = "collection = ?" + (selection == null ? "" : " AND (" + selection + ")");
            selectionArgs = args;
        }
        return db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
