/*
 * Indexes image files under external storage by extension, in an in-memory table that each query
 * rescans, and serves each file by id; unlike the platform's media store, it accepts no insert or
 * update, and openFile ignores its mode and opens every file read-only.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's media store (authority "media"), a host part that Robolectric lacks.
 * It indexes the image files under external storage, known as the media scanner knows them, by
 * their extension, in an in-memory SQLite table (_id, _data, bucket_id, bucket_display_name),
 * rescanned on each query: new files get ids in order of their
 * modification time, so "_id DESC" lists the newest first. It serves each image by id for
 * thumbnails. The start and the tests register it; the app does not.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpeg", "png", "gif", "bmp", "webp", "heic", "heif");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    private synchronized void scan() {
        HashSet<String> known = new HashSet<>();
        Cursor cursor = db.query("images", new String[] {"_data"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            if (new File(path).isFile()) {
                known.add(path);
            } else {
                db.delete("images", "_data=?", new String[] {path});
            }
        }
        cursor.close();
        ArrayList<File> found = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), known, found);
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : found) {
            File folder = file.getParentFile();
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
            values.put("bucket_display_name", folder.getName());
            db.insert("images", null, values);
        }
    }

    private static void collect(File dir, HashSet<String> known, ArrayList<File> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, known, found);
            } else if (!known.contains(file.getAbsolutePath()) && mimeType(file) != null) {
                found.add(file);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String type = name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg");
        return name.contains(".") && IMAGE_TYPES.contains(type) ? "image/" + type : null;
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        Cursor cursor = db.query("images", new String[] {"_data"}, "_id=?",
                new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        try {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        Cursor cursor = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Synchronized with scan, which deletes rows too. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row goes, unlike the platform's media store, which deletes the file as well;
        // the file stays on disk, so the next scan indexes it again under a new, higher id.
        int count = db.delete("images", selection, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(fileOf(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media store stand-in only scans");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in only scans");
    }
}
