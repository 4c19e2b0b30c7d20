/*
 * Stand-in for the device's media provider (authority "media", absent under Robolectric), the part the app uses:
 * MediaStore.Downloads entries. insert() makes an entry for a file of the public Downloads folder named by
 * DISPLAY_NAME, openFile() opens that file, update() sets the entry's columns (IS_PENDING), delete() removes the
 * entry and its file, query() gives the entries' columns with the file's size. Host.start() registers it.
 */
package com.dalvivik.stub.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> entries = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(ContentValues v) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    private ContentValues entry(Uri uri) throws FileNotFoundException {
        ContentValues v = entries.get(ContentUris.parseId(uri));
        if (v == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return v;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (values == null || values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == null) {
            return null;
        }
        long id = nextId++;
        entries.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(entry(uri)),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = entries.get(ContentUris.parseId(uri));
        if (v == null) {
            return 0;
        }
        v.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues v = entries.remove(ContentUris.parseId(uri));
        if (v == null) {
            return 0;
        }
        file(v).delete();
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection, selection, arguments and sort order are ignored in this stub, so every
        // entry comes back with these five columns in id order, unlike the device's MediaStore,
        // which applies them.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE};
        MatrixCursor c = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> e : entries.entrySet()) {
            ContentValues v = e.getValue();
            c.addRow(new Object[] {e.getKey(), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                    v.getAsString(MediaStore.MediaColumns.MIME_TYPE), v.getAsInteger(MediaStore.MediaColumns.IS_PENDING),
                    file(v).length()});
        }
        return c;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues v = entries.get(ContentUris.parseId(uri));
        return v == null ? null : v.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
