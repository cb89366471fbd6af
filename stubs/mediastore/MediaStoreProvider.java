// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not
// have. Registered by the start and the tests with
// Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY). One SQLite
// table holds the images, video, audio and other files of the "external" and "external_primary"
// volumes, as MediaStore's files table does: insert (RELATIVE_PATH stored with a trailing '/',
// _data = external storage root + relative path + display name), query, update, delete (the file
// too) and openFile (creates the file at _data).
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ITEM = 100;

    static {
        // The code is the media type; ITEM is added for one row.
        String[][] paths = {{"file", "0"}, {"images/media", "1"}, {"audio/media", "2"}, {"video/media", "3"}};
        for (String[] path : paths) {
            int type = Integer.parseInt(path[1]);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + path[0], type);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + path[0] + "/#", type + ITEM);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory and is gone when this provider instance is, whereas
        // Android's MediaStore keeps its rows across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " _data TEXT, relative_path TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                + " date_added INTEGER, datetaken INTEGER, duration INTEGER, is_pending INTEGER,"
                + " album_id INTEGER)");
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The selection narrowed to the URI's media type (none for files) and row id. */
    private String where(Uri uri, String selection) {
        int code = match(uri);
        String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
        if (code % ITEM != 0) {
            where += " AND media_type = " + code % ITEM;
        }
        if (code >= ITEM) {
            where += " AND _id = " + ContentUris.parseId(uri);
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Files.FileColumns.MEDIA_TYPE)) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, code % ITEM);
        }
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath != null) {
            if (!relativePath.endsWith("/")) {
                relativePath += "/";
                row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            }
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                // Only _data and media_type are filled in here; Android's MediaStore also sets
                // columns such as date_added itself.
                row.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(),
                        relativePath + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
            }
        }
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changing RELATIVE_PATH or DISPLAY_NAME here only updates the row, whereas Android's
        // MediaStore also moves the file on disk.
        return db.update(TABLE, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        try (Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, where, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        return db.delete(TABLE, where, selectionArgs);
    }

    /**
     * No type: ContentResolver.loadThumbnail then finds no image to open, since Robolectric's
     * ImageDecoder cannot decode one, and the lists show their placeholder icons.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (match(uri) >= ITEM && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(path);
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
