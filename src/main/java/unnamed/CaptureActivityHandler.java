/*
 * Runs the camera scan loop as messages passed between two threads. The main-thread handler asks
 * CameraManager to deliver one preview frame to decodeHandler as a DECODE message. The decode
 * thread runs decode() and posts DECODE_SUCCEEDED or DECODE_FAILED back to this handler, which
 * then either hands the result to the activity or asks for another frame. The running flag gates
 * every new frame request, so stop() can end the loop. Flash messages reach the activity whatever
 * the flag says.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorsaria.miinfm.scan.android.CaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * The scan loop of CaptureActivity, on the main thread. It asks the camera for one preview frame,
 * decodes it on the "decode" thread and asks for the next frame until a QR code is found, which
 * goes to CaptureActivity.handleDecode. RESTART_PREVIEW starts the loop again.
 */
public class CaptureActivityHandler extends Handler {
    private static final String TAG = "CaptureActivityHandler";

    /**
     * DECODE goes to decodeHandler, which reads the frame from obj and its size from arg1 and
     * arg2; the other codes arrive on this main-thread handler.
     */
    public static final int DECODE = 1;
    public static final int DECODE_SUCCEEDED = 2;
    public static final int DECODE_FAILED = 3;
    public static final int RESTART_PREVIEW = 6;
    public static final int FLASH_ON = 8;
    public static final int FLASH_OFF = 9;

    public final CaptureActivity activity;
    public final CameraManager cameraManager;
    public final HandlerThread decodeThread;
    public final Handler decodeHandler;

    /**
     * Used on the decode thread only.
     */
    public final QRCodeReader reader = new QRCodeReader();
    /**
     * TRY_HARDER is put in once by the constructor; after that decode() only reads the map.
     */
    public final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    /**
     * False after stop(); results that arrive later are dropped.
     */
    public boolean running = true;

    public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager) {
        // Bound to the main looper whatever thread builds it, so handleMessage and the activity
        // callbacks it makes run on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Messages on this looper run one after another, so queued frames are decoded in order.
        // Returning true marks every message as handled, and codes other than DECODE are simply
        // dropped.
        decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
                return true;
            }
        });

        // The first frame is requested from the constructor, so the loop is already running once
        // the handler exists.
        restartPreviewAndDecode();
    }

    /**
     * Runs on the decode thread. data is an NV21 frame; its first width * height bytes are the
     * luminance plane.
     */
    public void decode(byte[] data, int width, int height) {
        Result result = null;
        // The crop covers the whole frame (offset 0, 0, full width and height), and the last
        // argument turns off horizontal mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            // Runs after every attempt, found or not, so the next frame starts from a cleared
            // reader.
            reader.reset();
        }

        if (result != null) {
            Log.d(TAG, "Found QR code: " + result.getText());
            // obtainMessage on this handler carries the result to the main thread; the decode
            // thread never calls the activity itself.
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    public void restartPreviewAndDecode() {
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        activity.refreshViewfinder();
    }

    /**
     * Runs on the main thread.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DECODE_SUCCEEDED:
                // The loop pauses here; a failed handling sends RESTART_PREVIEW.
                if (running) {
                    activity.handleDecode((Result) msg.obj);
                }
                break;
            case DECODE_FAILED:
                if (running) {
                    // A failed frame only asks for the next one; unlike restartPreviewAndDecode,
                    // the viewfinder is not refreshed.
                    cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                }
                break;
            case RESTART_PREVIEW:
                if (running) {
                    restartPreviewAndDecode();
                }
                break;
            case FLASH_ON:
            case FLASH_OFF:
                // The message's own code is passed on so the activity can tell on from off.
                activity.updateFlashlightUi(msg.what);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the loop and the decode thread, waiting at most half a second for a frame being
     * decoded.
     */
    public void stop() {
        running = false;
        // quit() discards messages still waiting on the decode looper, so a queued frame is never
        // decoded; a frame already inside decode() runs to its end.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // A decode that finished before or during the join may already have posted its result;
        // removing it keeps handleMessage from seeing it, and running false drops anything posted
        // later.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
