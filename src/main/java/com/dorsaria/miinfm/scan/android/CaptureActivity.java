/*
 * Runs a barcode scanning screen over a camera preview. onResume builds a new CameraManager. If
 * the preview surface still exists, it opens the camera at once; otherwise it registers as the
 * surface callback and opens the camera in surfaceCreated. initCamera opens the driver, creates
 * the CaptureActivityHandler once per resume and resizes the preview container to the camera's
 * aspect ratio. Decoded results, including those from an image returned to onActivityResult, go
 * through handleDecode to handleScanText, which subclasses override. onPause stops the handler and
 * closes feedback and the camera, and hasSurface carries the surface state across pause and
 * resume.
 */
package com.dorsaria.miinfm.scan.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.activity.BaseActivity;
import com.dorsaria.miinfm.scan.view.ViewfinderView;
import com.google.zxing.Result;

import java.io.IOException;

import unnamed.BaseViewAnimator;
import unnamed.AnimationListener;
import unnamed.CameraManager;
import unnamed.CaptureActivityHandler;
import unnamed.DecodeCallback;
import unnamed.FeedbackManager;
import unnamed.ImageDecodeTask;
import unnamed.InactivityTimer;
import unnamed.ResultDialogHelper;
import unnamed.FinishListener;
import unnamed.ScanDialogHelper;
import unnamed.UriUtils;
import unnamed.ZxingConfig;

public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    public static final String TAG = CaptureActivity.class.getSimpleName();

    static {
        // Runs once when the class loads, so AppCompat lets layouts use vector drawables from
        // resources before any instance inflates them.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public CameraManager cameraManager;
    /**
     * Null between onPause and the next initCamera. onResume also clears it so initCamera creates
     * a fresh one.
     */
    public CaptureActivityHandler handler;
    public InactivityTimer inactivityTimer;

    public ViewfinderView viewfinderView;

    public View cameraLayout;
    /**
     * True from surfaceCreated until surfaceDestroyed. It decides whether onResume opens the
     * camera directly or waits for the callback.
     */
    public boolean hasSurface;
    /**
     * Read from the intent's "zxingConfig" extra in onCreate, or a default ZxingConfig when that
     * extra is absent or unreadable.
     */
    public ZxingConfig config;
    /**
     * Request code that onActivityResult requires, together with RESULT_OK, before it decodes a
     * returned image.
     */
    private static final int REQUEST_IMAGE = 10;
    public SurfaceView previewView;
    public SurfaceHolder surfaceHolder;
    public View resultDialogView;
    public ResultDialogHelper resultDialogHelper;
    public ImageView flashlightIcon;
    public View turnBtn;
    public TextView turnText;
    public FeedbackManager feedbackManager;

    /**
     * Set true when either dialog helper's animation starts, and false when it ends.
     */
    public boolean resultDialogShowing = false;

    public final void showCameraErrorDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CaptureActivity.this);
        dialogBuilder.setTitle(R.string.scan_code);
        dialogBuilder.setMessage(getString(R.string.msg_camera_framework_bug));
        // Pressing OK and cancelling the dialog lead to the same FinishListener.
        dialogBuilder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        dialogBuilder.setOnCancelListener(new FinishListener(this));
        dialogBuilder.show();
    }

    public void refreshViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public void handleDecode(Result result) {
        // The inactivity timer is notified before the text is handled, even if the handling then
        // fails.
        inactivityTimer.onActivity();
        try {
            String rawResult = result.getText();
            Log.d(TAG, "handleDecode: rawResult text = " + rawResult);
            handleScanText(rawResult);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(CaptureActivityHandler.RESTART_PREVIEW);
        }
    }

    /**
     * Hook for subclasses to handle the decoded text.
     */
    public void handleScanText(String rawResult) {

    }

    public final void initCamera(SurfaceHolder surfaceHolder) {
        // A null holder is a programming error rather than a camera failure, so it throws instead
        // of showing the error dialog.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Returns early if the camera is already open, so a repeated call cannot open the driver
        // twice.
        if (cameraManager.isOpen()) return;

        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is created only if none exists. onResume nulls it, so there is one
            // handler per resume.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, cameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            // IO and runtime failures end in the same dialog, whose OK button and cancel both use
            // FinishListener.
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
        // Runs after success or failure alike; it returns without change when no camera resolution
        // is known.
        adjustPreviewLayout();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        try {
            // getExtras() returns null when the intent carries no extras. The resulting exception,
            // like a wrong extra type, is caught and logged here.
            config = (ZxingConfig) getIntent().getExtras().get("zxingConfig");
        } catch (Exception e) {
            Log.i("config", e.toString());
        }

        if (config == null) {
            config = new ZxingConfig();
        }

        setContentView(R.layout.activity_capture);
        initViews();
        // Reset before any surface callback can arrive, because onResume reads it.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        feedbackManager = new FeedbackManager(this);
        // Beep and vibration follow the config chosen above.
        feedbackManager.setPlayBeep(config.isPlayBeep());
        feedbackManager.setVibrate(config.isShake());
    }


    public final void initViews() {
        maskView = findViewById(R.id.mask_view);
        this.resultDialogView = findViewById(R.id.layout_result_dialog);
        // Both helpers wrap the same resultDialogView, but only this one shows the mask when its
        // animation starts.
        this.resultDialogHelper = new ResultDialogHelper(resultDialogView);
        this.resultDialogHelper.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(BaseViewAnimator animation) {
                CaptureActivity.this.resultDialogShowing = false;
            }

            @Override
            public void onAnimationStart(BaseViewAnimator animation) {
                maskView.setVisibility(View.VISIBLE);
                CaptureActivity.this.resultDialogShowing = true;
            }
        });
        ScanDialogHelper scanDialogHelper = new ScanDialogHelper(this.resultDialogView);
        scanDialogHelper.setAnimationListener(new AnimationListener() {
            // This helper's animation end hides the mask again.
            @Override
            public void onAnimationEnd(BaseViewAnimator animation) {
                maskView.setVisibility(View.GONE);
                CaptureActivity.this.resultDialogShowing = false;
            }

            @Override
            public void onAnimationStart(BaseViewAnimator animation) {
                CaptureActivity.this.resultDialogShowing = true;
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(this::onClick);

        cameraLayout = findViewById(R.id.camera_layout);
        this.previewView = findViewById(R.id.preview_view);
        // Preview taps reach onClick but match no case, so they do nothing.
        this.previewView.setOnClickListener(this);
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setZxingConfig(config);
        turnBtn = findViewById(R.id.flashlight);
        flashlightIcon = findViewById(R.id.flashlight_icon);
        turnText = findViewById(R.id.flashlight_text);
        turnBtn.setOnClickListener(this);

        // The flashlight control appears only when the system reports a camera flash.
        if (hasFlashlight(getPackageManager()))
            turnBtn.setVisibility(View.VISIBLE);
        else
            turnBtn.setVisibility(View.GONE);
    }


    /**
     * 调整预览布局，保持与相机预览分辨率一致，避免变形
     */
    public final void adjustPreviewLayout() {
        Point cameraResolution = cameraManager.getCameraResolution();
        if (cameraResolution == null) return;

        int viewWidth = previewView.getWidth();
        int viewHeight = previewView.getHeight();

        int cameraWidth = cameraResolution.x;
        int cameraHeight = cameraResolution.y;
        // Compares aspect ratios by cross-multiplying, pairing the camera's width with the view's
        // height. Example: a 1920x1080 camera and a 1080x1500 view give 1500 * 1080 = 1620000
        // against 1920 * 1080 = 2073600, so the height is changed.
        if (viewHeight * cameraHeight != cameraWidth * viewWidth) {
            // 如果宽高比不同，则调整高度
            int adjustedHeight = (cameraWidth * viewWidth) / cameraHeight;
            // 设置预览容器的高度
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, adjustedHeight);
            // With those numbers, the container becomes 1080 wide and 1920 * 1080 / 1080 = 1920
            // tall. Integer division drops any remainder.
            cameraLayout.setLayoutParams(params);
        }
    }

    /**
     * Returns false when the manager or the feature array is null, or when no entry is
     * FEATURE_CAMERA_FLASH. Null entries are skipped, and the first matching entry returns true.
     */
    public static boolean hasFlashlight(PackageManager packageManager) {
        if (packageManager == null) {
            return false;
        }
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        if (featureInfos == null) {
            return false;
        }

        for (FeatureInfo featureInfo : featureInfos) {
            if (featureInfo == null) {
                continue;
            }
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(featureInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public void updateFlashlightUi(int flashState) {
        // Only FLASH_ON shows the on icon and the close label. Every other value shows the off
        // state.
        if (flashState == CaptureActivityHandler.FLASH_ON) {
            flashlightIcon.setImageResource(R.drawable.flashlight_on);
            turnText.setText(R.string.close_flash);
        } else {
            flashlightIcon.setImageResource(R.drawable.flashlight_off);
            turnText.setText(R.string.open_flash);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, is ignored.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK) return;
        // The returned Uri is turned into a file path for the decoder.
        String path = UriUtils.getPath(this, data.getData());
        ImageDecodeTask task = new ImageDecodeTask(path, new DecodeCallback() {
            @Override
            public void onDecodeSuccess(Result result) {
                handleDecode(result);
            }

            @Override
            public void onDecodeFailed() {
                Toast.makeText(CaptureActivity.this, R.string.scan_failed_tip, Toast.LENGTH_SHORT).show();
            }
        });
        // run() is called directly, so decoding happens on the thread that delivers the result,
        // which for onActivityResult is the main thread.
        task.run();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the result dialog view is visible, so that dialog must be closed
        // first.
        if (!(resultDialogView.getVisibility() == View.VISIBLE)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // The on-screen back button goes through onBackPressed, so the same visible-dialog
                // rule applies.
                onBackPressed();
                break;
            case R.id.flashlight:
                cameraManager.toggleFlashlight(handler);
                break;
            default:
        }
    }

    @Override
    public void onPause() {
        Log.i("CaptureActivity", "onPause");
        // The handler is stopped and dropped first, and initCamera creates a new one after resume.
        if (handler != null) {
            handler.stop();
            handler = null;
        }
        inactivityTimer.onPause();
        feedbackManager.close();

        // The camera is closed on every pause, and onResume then builds a new CameraManager rather
        // than reopening this one.
        cameraManager.closeDriver();
        // Without a surface, the callback added in onResume is still registered. Removing it keeps
        // a later surfaceCreated from opening the camera while paused.
        if (!hasSurface) {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new manager on each resume means viewfinderView must be given it again right after.
        cameraManager = new CameraManager(getApplication(), config);

        viewfinderView.setCameraManager(cameraManager);
        handler = null;

        surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        feedbackManager.refresh();
        inactivityTimer.onResume();
    }

    @Override
    public void onDestroy() {
        // The timer is shut down and the viewfinder released only on destroy; pause merely
        // suspends the timer.
        inactivityTimer.shutdown();
        viewfinderView.release();
        super.onDestroy();
    }


    /**
     * Size changes are ignored; the preview container is resized only in initCamera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second surfaceCreated opening the camera again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera at
        // once.
        hasSurface = false;
    }
}
