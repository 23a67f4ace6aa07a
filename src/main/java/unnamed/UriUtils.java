/*
 * Resolves a Uri to a file-system path. File Uris give their path directly, and content Uris are
 * resolved by querying the content resolver for the MediaStore data column.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri into a file path.
 */
public class UriUtils {

    /**
     * A file Uri gives its path; a content Uri gives its _data column. Anything else gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only the data column is requested. A provider without that column makes the query or
            // getColumnIndexOrThrow throw.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            // The finally block closes the cursor on every path, including the return from inside
            // the try.
            try {
                // An empty result skips the return here and falls through to null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
