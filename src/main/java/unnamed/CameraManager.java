/*
 * Owns one Camera for the scanner. openDriver opens it if needed, attaches the preview surface,
 * enables continuous focus where supported, rotates the display for portrait and records the
 * preview size before starting the preview. requestPreviewFrame arms a one-shot callback whose
 * frame is posted to a handler together with that size. getFramingRect supplies the square the
 * viewfinder draws, and closeDriver releases everything so openDriver can run again. The camera,
 * the preview flag and the pending handler are shared between these calls and the preview
 * callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera for the scanner, runs its preview on the given surface, hands single
 * preview frames to a handler and switches the torch.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    public final Context context;
    public final ZxingConfig config;

    public Camera camera;
    /**
     * Set by openDriver and cleared by closeDriver; frame requests are ignored while it is false.
     */
    public boolean previewing;
    /**
     * Preview size of the open camera. Camera preview sizes are landscape, so x is the long side.
     */
    public Point cameraResolution;
    public Rect framingRect;

    /**
     * Receiver of the next preview frame. Cleared once a frame is handed over, so one request
     * yields exactly one frame.
     */
    public Handler previewHandler;
    public int previewMessage;

    public final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            // A null cameraResolution means openDriver has not yet read the preview size.
            if (handler == null || cameraResolution == null) {
                Log.d(TAG, "Got preview frame, but no handler for it");
                return;
            }
            // Cleared before posting, so each request delivers one frame only.
            previewHandler = null;
            // The byte array is passed on as it is; arg1 and arg2 carry the preview width and
            // height in the camera's landscape orientation.
            handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
        }
    };

    public CameraManager(Context context, ZxingConfig config) {
        this.context = context;
        this.config = config;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        // An already open camera is reused, so a second call reapplies the surface and settings
        // without reopening.
        Camera theCamera = camera;
        if (theCamera == null) {
            // Opens the first back-facing camera; null when the device has none.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("No back-facing camera");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);

        Camera.Parameters parameters = theCamera.getParameters();
        // Continuous-picture focus is set only where supported; otherwise the camera keeps its
        // current focus mode.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            theCamera.setParameters(parameters);
        }
        // The scanner is portrait; the sensor is landscape.
        theCamera.setDisplayOrientation(90);

        // Read after any setParameters, so it reflects the camera's current preview size, which
        // this code does not change.
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        Log.i(TAG, "Camera resolution: " + cameraResolution);

        theCamera.startPreview();
        previewing = true;
    }

    public void closeDriver() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
        // Drops a pending request, so a later open does not deliver to an old handler.
        previewHandler = null;
    }

    /**
     * Null until the camera is open.
     */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    /**
     * The square, in screen pixels, that the viewfinder frames: 5/8 of the shorter screen side,
     * centred.
     */
    public Rect getFramingRect() {
        // Computed once and cached; later changes to the screen size do not resize it.
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Example: a 1080 x 1920 screen gives side 675, left 202 and top 622.
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * Sends the next preview frame to handler as message what: obj = NV21 bytes, arg1 = width,
     * arg2 = height.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        // Ignored when the camera is closed or not previewing; the handler then never gets a
        // message.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            // A new request replaces the previous handler and message code.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Switches the torch on or off and tells handler the new state: FLASH_ON or FLASH_OFF.
     */
    public void toggleFlashlight(Handler handler) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Any flash mode other than torch, including null, counts as off, so the next call turns
        // the torch on.
        boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        if (handler != null) {
            handler.sendEmptyMessage(on ? CaptureActivityHandler.FLASH_OFF : CaptureActivityHandler.FLASH_ON);
        }
    }
}
