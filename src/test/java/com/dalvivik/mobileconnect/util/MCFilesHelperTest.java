/*
 * Robolectric tests of MCFilesHelper's encrypted file cache and of MCFilesProvider. The first
 * writes a file through encryptOutputStream, finds it with isFileCached only for the same name,
 * size and time, reads it back with decryptInputStream, then clears the cache. The second writes a
 * temp file, lets MCFilesActivity.viewCachedFile start a viewer, and reads the file and its name
 * and size back through the content URI it started with.
 */
package com.dalvivik.mobileconnect.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.dalvivik.mobileconnect.ui.MCFilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The files browser's encrypted cache (as MCFilesDownloadFragment uses it) and the provider that serves opened files. */
@RunWith(RobolectricTestRunner.class)
public class MCFilesHelperTest {
    /**
     * The Robolectric application context, used by both tests for paths and the content resolver.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void cachedFileIsFoundOnlyForItsSizeAndTimeAndReadsBack() throws Exception {
        // 29 bytes repeated 300 times gives 8700 bytes, enough to check that no plain text is left
        // in the encrypted file.
        byte[] content = "quarterly numbers 0123456789\n".repeat(300).getBytes(StandardCharsets.UTF_8);
        // The directory is created first because FileOutputStream does not create missing parent
        // directories.
        new File(MCFilesHelper.getCacheDirectory(ctx)).mkdirs();
        String path = MCFilesHelper.getCacheFilePath(ctx, "report.pdf");
        // The same path characters must be passed to decryptInputStream; the size and time given
        // here are what isFileCached later compares.
        try (OutputStream out = MCFilesHelper.encryptOutputStream(path.toCharArray(), content.length, 1700000000L,
                new FileOutputStream(path))) {
            out.write(content);
        }
        assertTrue(MCFilesHelper.isFileCached(ctx, "report.pdf", content.length, 1700000000L));
        // Size one byte larger, time one unit later, or another name: each of these lookups
        // misses.
        assertFalse(MCFilesHelper.isFileCached(ctx, "report.pdf", content.length + 1, 1700000000L));
        assertFalse(MCFilesHelper.isFileCached(ctx, "report.pdf", content.length, 1700000001L));
        assertFalse(MCFilesHelper.isFileCached(ctx, "other.pdf", content.length, 1700000000L));
        // ISO_8859_1 maps every byte to one character, so the raw file can be searched for the
        // plain text.
        assertFalse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1).contains("quarterly"));
        try (InputStream in = MCFilesHelper.decryptInputStream(path.toCharArray(), new FileInputStream(path))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Exactly one file is cached, and after clearCacheDirectory the same lookup misses.
        assertEquals(1, MCFilesHelper.getCachedFilesCount(ctx));
        MCFilesHelper.clearCacheDirectory(ctx);
        assertFalse(MCFilesHelper.isFileCached(ctx, "report.pdf", content.length, 1700000000L));
    }

    @Test
    public void openedFileIsServedThroughTheProvider() throws Exception {
        File file = new File(MCFilesHelper.getTempFilePath(ctx, "notes v2.txt", 16));
        Files.write(file.toPath(), "hello files".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // viewCachedFile starts an activity whose data is the provider URI for the file.
        MCFilesActivity.viewCachedFile(activity, file.getPath());
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();

        ContentResolver resolver = ctx.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("hello files", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The display name keeps the original name with its space, and the size is the 11
            // bytes of "hello files".
            assertEquals("notes v2.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(11, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A path the provider does not know makes openInputStream throw FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.withAppendedPath(MCFilesProvider.CONTENT_URI, "unknown/notes.txt")));
    }
}
