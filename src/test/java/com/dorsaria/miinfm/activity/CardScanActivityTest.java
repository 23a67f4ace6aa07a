/*
 * Exercises the card-scanning screen. Before each test the camera permission is granted and a back
 * camera is registered. The scanner is opened and its preview surface is brought up by hand, and
 * NV21 frames holding a QR code are pushed through the camera's preview callback. One test follows
 * the whole path from the main screen's Scan button through the permission request, a successful
 * bind and the album grid marking the album as purchased. The other passes texts straight to
 * handleScanText to check each failure message, then checks the torch button against the flash
 * feature and the camera's flash mode.
 */
package com.dorsaria.miinfm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CardScanActivityTest extends ServerTestBase {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Runs before every test: login, the camera grant and a back-facing camera at index 0 for the
     * scanner to open.
     */
    @Before
    public void setUpHost() throws Exception {
        loginAs(KNOWN_PHONE);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Opens the scanner and lets its preview surface come up, as the system does. */
    private CardScanActivity openScanner(Intent intent) {
        // Robolectric never creates the surface on its own, so each callback registered on the
        // fake holder is handed surfaceCreated; iterating over a copy keeps the loop independent
        // of callbacks that change the list, and idling the main looper runs whatever the
        // callbacks posted.
        CardScanActivity scan = Robolectric.buildActivity(CardScanActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(scan.previewView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    /** An NV21 preview frame whose luminance shows text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The 400×400 code is centred by the left and top offsets; for a 640×480 preview, left =
        // 120 and top = 40.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds width*height luma bytes followed by half as many chroma bytes, hence * 3 / 2;
        // the fill with 128 leaves the chroma neutral, and only the luma plane is overwritten
        // below.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - left;
                int qy = y - top;
                boolean dark = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight() && qr.get(qx, qy);
                // Dark modules become luma 0 and everything else 255, so the luminance shows a
                // black-on-white code.
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    private static String text(CardScanActivity scan, int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    /** Waits for the result dialog to show notice and to finish its pop-up. */
    private static void waitForNotice(CardScanActivity scan, String notice) {
        // Every check first moves the main looper 100 ms, so that the dialog's animation and
        // delayed posts run; the wait ends only when the notice matches and resultDialogShowing is
        // false.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return notice.equals(text(scan, R.id.notice)) && !scan.resultDialogShowing;
        });
    }

    @Test
    public void scannedCardBindsItsAlbum() throws Exception {
        MuseActivity main = Robolectric.buildActivity(MuseActivity.class).setup().get();
        // Without the camera permission Scan asks for it and opens nothing; the grant opens the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btn_scan).performClick();
        // Robolectric records the permission request as a started activity with this action; the
        // following null shows that no scanner was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting and then delivering the result under the same request code makes the main
        // screen start the scanner, and that intent is used to open it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        CardScanActivity scan = openScanner(shadowOf(main).getNextStartedActivity());
        Camera camera = scan.cameraManager.camera;
        // The frame is built at the camera's own preview size, so its byte length matches a full
        // preview buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame("CARD-103-0001-ac5c76fc", size.width, size.height));
        // The success prompt names the album, and the server then lists album "103" as bound to
        // the phone.
        waitForNotice(scan, app.getString(R.string.card_bind_success_prompt, "Tales Before Sleep"));
        assertEquals(View.VISIBLE, scan.resultDialogView.getVisibility());
        assertEquals(app.getString(R.string.card_bind_success), text(scan, R.id.title));
        assertTrue(server.boundAlbums(KNOWN_PHONE).contains("103"));

        // Tapping the result dialog closes the scanner.
        scan.resultDialogView.performClick();
        assertTrue(scan.isFinishing());
        // The album grid now shows the card's album as purchased.
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // Waits until the grid holds at least three children, because position 2 is the one
        // checked for the purchased label.
        waitFor(() -> albums.albumsGrid.getChildCount() > 2);
        assertEquals(View.VISIBLE, albums.albumsGrid.getLayoutManager().findViewByPosition(2)
                .findViewById(R.id.album_purchased_label).getVisibility());
    }

    @Test
    public void eachBindAnswerHasItsMessageAndTheTorchToggles() {
        // The flash feature is registered before the scanner opens, because the torch button's
        // visibility depends on it.
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(featureOf(PackageManager.FEATURE_CAMERA_FLASH));
        CardScanActivity scan = openScanner(new Intent());
        String failed = app.getString(R.string.card_bind_failed);
        // Each text pairs with its own notice, while the title stays the generic failure text; the
        // last case uses a code from server.cardCode for album "999", which ends in unknown_error.
        String[][] cases = {
                {"CARD-101-0001-4c1ed3b1", app.getString(R.string.card_bind_already_bound)},
                {"CARD-104-0001-2e330015", app.getString(R.string.card_bind_bound_by_others)},
                {"CARD-105-0001-00000000", app.getString(R.string.card_bind_md5_failed)},
                {"hello", app.getString(R.string.card_bind_invalid_qrcode)},
                {server.cardCode("999", "0001"), app.getString(R.string.unknown_error)},
        };
        for (String[] c : cases) {
            scan.handleScanText(c[0]);
            waitForNotice(scan, c[1]);
            assertEquals(c[0], failed, text(scan, R.id.title));
        }
        // None of these scans binds anything: the bound albums are still "101" and "102".
        assertEquals(Arrays.asList("101", "102"), server.boundAlbums(KNOWN_PHONE));

        // This device has a torch: the button shows and switches it.
        assertEquals(View.VISIBLE, scan.turnBtn.getVisibility());
        Camera camera = scan.cameraManager.camera;
        Camera.Parameters parameters = camera.getParameters();
        // The shadow parameters start without flash modes, so off and torch are declared supported
        // and written back before the first tap.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        scan.turnBtn.performClick();
        // Idled so that any work posted by the tap runs before the flash mode is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(app.getString(R.string.close_flash), scan.turnText.getText().toString());
        assertEquals(R.drawable.flashlight_on, shadowOf(scan.flashlightIcon.getDrawable()).getCreatedFromResId());
        scan.turnBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(app.getString(R.string.open_flash), scan.turnText.getText().toString());
        assertEquals(R.drawable.flashlight_off, shadowOf(scan.flashlightIcon.getDrawable()).getCreatedFromResId());

        // One without a flash has no button.
        shadowOf(app.getPackageManager()).clearSystemAvailableFeatures();
        // Clearing the features before opening a second scanner leaves that one without the torch
        // button.
        assertEquals(View.GONE, openScanner(new Intent()).turnBtn.getVisibility());
    }

    private static FeatureInfo featureOf(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        return feature;
    }
}
