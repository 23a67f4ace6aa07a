/*
 * Result channel for ImageDecodeTask; each run that returns normally calls exactly one method.
 */
package unnamed;

import com.google.zxing.Result;

/**
 * Outcome of decoding a QR code from an image file.
 */
public interface DecodeCallback {

    void onDecodeSuccess(Result result);

    void onDecodeFailed();
}
