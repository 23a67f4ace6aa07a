/*
 * Reads an image file into ARGB pixels, builds a luminance bitmap from them and runs a QR reader
 * with TRY_HARDER, then reports through DecodeCallback. Unlike the camera path, the reader and
 * hints are created on every run, so tasks share no decoding state.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes a QR code from an image file. run() works on the calling thread and calls back before it
 * returns.
 */
public class ImageDecodeTask implements Runnable {
    private static final String TAG = "ImageDecodeTask";

    public final String path;
    public final DecodeCallback callback;

    public ImageDecodeTask(String path, DecodeCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null path and a file that cannot be read or decoded both give a null bitmap, and both
        // report failure.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.w(TAG, "Cannot read image " + path);
            callback.onDecodeFailed();
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The image is loaded at full size. Example: a 4000 x 3000 photo needs an array of 12
        // million ints, about 48 MB, on top of the bitmap itself.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Result result;
        try {
            result = new QRCodeReader().decode(binaryBitmap, hints);
        } catch (ReaderException e) {
            Log.i(TAG, "No QR code in " + path);
            callback.onDecodeFailed();
            return;
        }
        callback.onDecodeSuccess(result);
    }
}
