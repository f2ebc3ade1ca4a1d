/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * Rows live in an in-memory SQLite table and point at real files: addImage writes a JPEG and
 * addVideo a file of the given size (the device's decoder is told its duration and first frame).
 * It answers queries on external images and external files, opens a row's file, and "scan_file"
 * calls as MediaScannerConnection and camera intents make them. register() installs it, as a device has it.
 */
package kr.co.velvelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;
    private long clock = 1_000_000;

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                + " datetaken INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT)");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
        // The device's shared folders the app saves into.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        return true;
    }

    /** Writes a JPEG of one colour into DCIM/bucket and adds its row. */
    public File addImage(String bucket, String name, int width, int height, int color) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), bucket + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        insert(file, null);
        return file;
    }

    /** Writes a video file of the given size into DCIM/bucket and adds its row. */
    public File addVideo(String bucket, String name, long size, int durationMs) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), bucket + "/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF00897B);
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, frame);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        insert(file, durationMs);
        return file;
    }

    private Uri insert(File file, Integer durationMs) {
        String name = file.getName().toLowerCase();
        boolean video = name.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", file.getName());
        values.put("mime_type", video ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg");
        values.put("media_type", video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put("_size", file.length());
        clock += 1000;
        values.put("date_added", clock / 1000);
        values.put("datetaken", clock);
        values.put("duration", durationMs);
        values.put("bucket_id", file.getParent().toLowerCase().hashCode());
        values.put("bucket_display_name", file.getParentFile().getName());
        long id = db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    private static String table(Uri uri) {
        // Only URIs with an images segment use the images view. Any other, including a video URI
        // such as external/video/media, reads the whole files table here, unlike MediaStore, where
        // a video URI lists videos only.
        return uri.getPathSegments().contains("images") ? "images" : "files";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection;
        String[] args = selectionArgs;
        if (uri.getLastPathSegment().matches("\\d+")) {
            where = "_id = ?";
            args = new String[] { uri.getLastPathSegment() };
        }
        return db.query(table(uri), projection, where, args, null, null, sortOrder);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (MediaStore.SCAN_FILE_CALL.equals(method) && new File(arg).isFile()) {
            result.putParcelable(Intent.EXTRA_STREAM, insert(new File(arg), null));
        }
        return result;
    }

    private String column(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[] { column }, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting through the resolver always throws in this stub, unlike MediaStore, which
        // accepts app inserts. Rows come only from addImage, addVideo and scan_file calls.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, unlike MediaStore, which lets an app delete rows it is
        // allowed to remove.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, unlike MediaStore, which accepts updates to rows an app may
        // change.
        throw new UnsupportedOperationException("update");
    }
}
