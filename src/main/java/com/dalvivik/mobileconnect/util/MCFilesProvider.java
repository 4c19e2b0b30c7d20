/*
 * Serves the files registered by MCFilesHelper.recordOpeningFile to other apps, read-only. Each
 * call turns the URI's first path segment into a token and looks it up in the helper's shared map.
 * An unknown or missing token makes openFile throw FileNotFoundException and makes getType and
 * query return null. Insert, update and delete always throw.
 */
package com.dalvivik.mobileconnect.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only provider of the files that MCFilesHelper.recordOpeningFile registered. A URI is
 * CONTENT_URI + token + "/" + display name; the token names the recorded file.
 */
public class MCFilesProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvivik.mobileconnect.mcfiles/");

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File getFile(Uri uri) throws FileNotFoundException {
        // Only the first segment is used. For ".../abc/report.pdf" the token "abc" selects the
        // path and "report.pdf" is ignored, so the name and type reported come from the recorded
        // file itself.
        String path = uri.getPathSegments().isEmpty() ? null
                : MCFilesHelper.getOpeningFile(uri.getPathSegments().get(0));
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, so the descriptor is always read-only.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            String name = getFile(uri).getName();
            // For "Report.PDF" this gives "pdf" after lowercasing. A name without a dot looks up
            // the empty extension.
            int extensionPos = name.lastIndexOf(".");
            String extension = extensionPos >= 0 ? name.substring(extensionPos + 1) : "";
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // With no projection the caller gets the display name and the size.
        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        Object[] row = new Object[projection.length];
        // Any requested column other than the display name and the size is left null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        // The cursor has exactly one row, for the single file.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
