// Stand-in for the phone's system MediaStore (content://media) under Robolectric: images and video
// rows in an in-memory SQLite database, filled in as the real MediaStore fills them (_id,
// mime_type from the file name, date_added in seconds), and the file at _data served for an item,
// which is what MediaStore.Images.Thumbnails.getThumbnail decodes on SDK 35.
// Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[] {"images", "video"}) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                            + " title TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER,"
                            + " latitude REAL, longitude REAL)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    // content://media/external/images/media[/id] or content://media/external/video/media[/id]
    private static String table(Uri uri) {
        // Any path whose second segment is not video goes to the images table, so audio or files
        // URIs land there too, unlike the real MediaStore, which keeps those separately.
        return "video".equals(uri.getPathSegments().get(1)) ? "video" : "images";
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String name = values.getAsString("_data").toLowerCase();
        if (!row.containsKey("mime_type")) {
            row.put("mime_type", name.endsWith(".mp4") ? "video/mp4"
                    : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null);
        }
        row.put("date_added", System.currentTimeMillis() / 1000);
        Uri item = ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            // For an item URI the caller's selection and arguments are replaced, not combined as
            // the real MediaStore does, so extra conditions are ignored.
            selection = "_id=?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private String value(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? value(uri, "mime_type") : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = isItem(uri) ? value(uri, "_data") : null;
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real MediaStore updates and deletes rows; here both calls always throw.
        throw new UnsupportedOperationException("the app updates no media rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no media rows");
    }
}
