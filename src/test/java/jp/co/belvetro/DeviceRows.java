/*
 * Tests register it with Robolectric under an authority such as "media" or "downloads" and fill
 * paths beforehand; each query then answers with a cursor of the asked columns and at most one
 * row.
 */
package jp.co.belvetro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A device's MediaStore or downloads provider, as far as the picker's look-up meets it: rows of
 * a file path by id, the id given as the selection's argument or as the uri's last segment. As
 * on a device, the images table shows only the rows whose file is an image.
 */
public class DeviceRows extends ContentProvider {
    public final Map<String, String> paths = new HashMap<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first selection argument wins over the uri; for example, a query of an images table
        // with argument "42" and a query ending in /7 both look their number up in paths.
        String id = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
        // The row below carries one value, so the caller's projection must name exactly one
        // column, which then holds the path.
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = paths.get(id);
        // String.valueOf turns the null guess for an unknown type into "null", so in an images
        // table a path such as course.dat gives an empty cursor, while other tables return it.
        if (path != null && (!uri.getPath().contains("/images/")
                || String.valueOf(URLConnection.guessContentTypeFromName(path)).startsWith("image/"))) {
            cursor.addRow(new Object[] {path});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
