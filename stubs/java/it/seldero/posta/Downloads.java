/*
 * Stand-in for the device's MediaStore download provider, for runs and tests under Robolectric,
 * where no MediaStore exists: insert makes <folder>/<RELATIVE_PATH>/<DISPLAY_NAME> and openFile
 * opens it, so MailService.saveAttachment writes a real file. The start command also keeps the
 * files that the browser hands to the file picker here, and query tells their name and size.
 */
package it.seldero.posta;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

class Downloads extends ContentProvider {
    final File folder;
    final List<File> files = new ArrayList<>();

    public Downloads() throws Exception {
        folder = Files.createTempDirectory("mailo-downloads").toFile();
    }

    /** Registers a new stand-in, which keeps its files in a new temporary folder. */
    static Downloads install() {
        return Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues v) {
        File f = new File(new File(folder, v.getAsString(MediaStore.Downloads.RELATIVE_PATH)),
                v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        f.getParentFile().mkdirs();
        files.add(f);
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        File f = files.get((int) ContentUris.parseId(u));
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
