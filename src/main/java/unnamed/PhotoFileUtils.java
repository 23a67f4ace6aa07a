/*
 * Hands out a .jpg File in the photos folder under the app's files dir, creating that folder first
 * if needed. Only the path is produced; the image file itself is never created here.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photo files for camera output, copied gallery images and crops. They live in
 * files/photos, the folder the FileProvider paths (res/xml/file_paths.xml) share.
 */
public class PhotoFileUtils {

    public static File createPhotoFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), "photos");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A null or empty name gets a timestamp name accurate to the second, so two calls within
        // the same second return the same file.
        if (TextUtils.isEmpty(name)) {
            name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        return new File(dir, name + ".jpg");
    }
}
