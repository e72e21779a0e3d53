/*
 * A content provider under the "media" authority that serves one PNG file for every content URI,
 * so tests can hand the app gallery URIs. register() writes the PNG into the app's files directory
 * and then installs the provider. It must run before any query or openFile, because both read the
 * static file field. Paths starting with /shared return an empty cursor that has only
 * DISPLAY_NAME; all other paths return one DATA row with the file's path.
 */
package com.calnonix.calnonix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's media provider ("media"): every item is the test PNG, its path in DATA; inserts are accepted. */
public class Media extends ContentProvider {
    /**
     * Static, so every provider instance Robolectric creates sees the same file; only register()
     * sets it.
     */
    static File file;

    static void register() throws Exception {
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media.png");
        Files.write(file.toPath(), AppHarness.png());
        Robolectric.setupContentProvider(Media.class, "media");
    }

    static Uri uri(int id) {
        return Uri.parse("content://media/external/images/media/" + id);
    }

    /** An app's own file, shared the way a FileProvider shares it: no DATA column. */
    static Uri shared() {
        return Uri.parse("content://media/shared/1");
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        // No rows and no DATA column, so code that looks up a file path for this URI finds none.
        if (u.getPath().startsWith("/shared")) return new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        c.addRow(new Object[] {file.getPath()});
        return c;
    }

    @Override public String getType(Uri u) { return "image/png"; }

    @Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }

    @Override public int delete(Uri u, String s, String[] a) { return 0; }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // The URI and mode are ignored: uri(2), shared() and any other URI all open the same file
        // read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
