/*
 * Entries live only in this object's map, so each new provider starts empty, unlike the real
 * store, which keeps them.
 */
package stubs;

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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the system's media store provider (authority "media"), which Robolectric does not
 * have. Tests register it with Robolectric.buildContentProvider(MediaStoreProvider.class)
 * .create("media"). It keeps each inserted entry's columns in memory and its content in a file of
 * the test's cache dir, and answers the calls an app makes on its own entries: insert, update and
 * delete by entry, query of an entry, getType and openFile.
 */
public class MediaStoreProvider extends ContentProvider {
    /** The entries by id, in insertion order. */
    public final Map<Long, ContentValues> entries = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = entries.size() + 1;
        entries.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update, delete and query use only the URI's trailing id and ignore the selection, its
        // arguments and the sort order, which the real media store applies to its rows.
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        if (entry == null) {
            return 0;
        }
        entry.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        file(id).delete();
        return entries.remove(id) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (entry != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                Object value = entry.get(projection[i]);
                // SQLite keeps a boolean as 1 or 0.
                row[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        return entry == null ? null : entry.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!entries.containsKey(id)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }
}
