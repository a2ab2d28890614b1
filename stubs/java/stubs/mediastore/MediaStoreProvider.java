/*
 * Stand-in for the device's MediaStore content provider (authority "media"), which Robolectric
 * does not have. It answers the app's audio queries from the audio files under external storage,
 * reading their tags with jaudiotagger, and serves embedded album art for
 * content://media/external/audio/albumart/<album_id>.
 */
package stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds an in-memory SQLite table of the audio files under external storage and runs the
 * caller's projection, selection and sort on it; openFile copies an album's first embedded
 * artwork, in track order, to the cache and opens it read-only.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "flac", "ogg", "oga", "m4a", "m4p", "aac", "wma", "opus", "wav");

    private SQLiteDatabase db;
    /** album name -> album_id, kept for the provider's life so ids stay the same between scans. */
    private final Map<String, Integer> albumIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                + " _data TEXT, album TEXT, album_id INTEGER, is_music INTEGER, track INTEGER)");
        return true;
    }

    /** Reads the files again, so tags saved since the last query show. */
    private synchronized void scan() {
        db.beginTransaction();
        try {
            db.delete("audio", null, null);
            scanFolder(Environment.getExternalStorageDirectory());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void scanFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory())
                scanFolder(f);
            else if (AUDIO_EXTENSIONS.contains(extension(f)))
                addFile(f);
        }
    }

    private void addFile(File f) {
        String name = f.getName();
        // Without tags a device titles a song by its file name, takes the folder as album and
        // has no artist.
        String title = name.substring(0, name.lastIndexOf('.'));
        String artist = "<unknown>";
        String album = f.getParentFile().getName();
        int track = 0;
        Tag tag = readTag(f);
        if (tag != null) {
            title = valueOr(tag, FieldKey.TITLE, title);
            artist = valueOr(tag, FieldKey.ARTIST, artist);
            album = valueOr(tag, FieldKey.ALBUM, album);
            try {
                track = Integer.parseInt(valueOr(tag, FieldKey.TRACK, "0").split("/")[0].trim());
            } catch (NumberFormatException e) {
                track = 0;
            }
        }
        Integer albumId = albumIds.get(album);
        if (albumId == null) {
            albumId = albumIds.size() + 1;
            albumIds.put(album, albumId);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("_data", f.getAbsolutePath());
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("is_music", 1);
        values.put("track", track);
        db.insert("audio", null, values);
    }

    private static Tag readTag(File f) {
        try {
            return AudioFileIO.read(f).getTag();
        } catch (Exception e) {
            return null;
        }
    }

    private static String valueOr(Tag tag, FieldKey key, String fallback) {
        try {
            String value = tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? fallback : value;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String extension(File f) {
        String name = f.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Unlike the device's provider, which serves an index kept by the media scanner, this
        // rescans every file on each query and ignores the URI, so all URIs get the same rows.
        scan();
        // The builder puts the selection in parentheses, as the device's provider does; the album
        // list relies on that for its ") GROUP BY (album_id" selection.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** content://media/external/audio/albumart/<album_id>: the album's first embedded artwork. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 4 || !"albumart".equals(segments.get(2)))
            throw new FileNotFoundException(uri.toString());
        Cursor cursor = db.query("audio", new String[]{"_data"}, "album_id = ?",
                new String[]{segments.get(3)}, null, null, "track");
        try {
            while (cursor.moveToNext()) {
                Tag tag = readTag(new File(cursor.getString(0)));
                Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                if (artwork != null && artwork.getBinaryData() != null) {
                    File cached = new File(getContext().getCacheDir(), "albumart-" + segments.get(3));
                    try (FileOutputStream out = new FileOutputStream(cached)) {
                        out.write(artwork.getBinaryData());
                    } catch (IOException e) {
                        throw new FileNotFoundException(e.toString());
                    }
                    return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } finally {
            cursor.close();
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The device's provider gives a MIME type here; this stub always gives null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored, unlike on a device, where insert adds a row and returns its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
