/*
 * Walks a new user through SetInfoActivity's profile setup under Robolectric: avatar, nickname,
 * age, gender, then interests. Each step replaces currentFragment and advances progressBar, while
 * the interest chooser is placed in fragment_container_2. Tests log in with their own phone
 * number, build the activity, drive each fragment's views directly, and wait until the next
 * fragment or a MuseActivity intent appears. They then read back the profile and interests the
 * server stored. The camera, gallery and cropper are other apps, so the shadow activity captures
 * their intents, and the tests answer them with receiveResult after writing PNG files they create
 * themselves. Helpers write PNGs, touch a view at a given height, and idle briefly.
 */
package com.dorsaria.miinfm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.dorsaria.miinfm.fragments.ChooseInterestFragment;
import com.dorsaria.miinfm.fragments.SetAgeFragment;
import com.dorsaria.miinfm.fragments.SetAvatarFragment;
import com.dorsaria.miinfm.fragments.SetGenderFragment;
import com.dorsaria.miinfm.fragments.SetNicknameFragment;
import com.dorsaria.miinfm.provider.AvatarProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** Profile setup of a new user, step by step, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetInfoActivityTest extends ServerTestBase {

    /**
     * Every test here logs in with this number, and its stored profile is what they read back.
     */
    private static final String PHONE = "13900000009";

    private SetInfoActivity start() throws Exception {
        // Logging in before the activity is built gives the activity's first requests a session.
        loginAs(PHONE);
        return Robolectric.buildActivity(SetInfoActivity.class).setup().get();
    }

    /** Idles the main looper for a moment, long enough for a stray answer of the stand-in. */
    private static void settle() {
        // The deadline uses wall-clock time. waitFor keeps polling until 300 ms have really
        // passed, which gives a late server answer time to land before the caller checks that
        // nothing happened.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static boolean launchedMuse(Activity a) {
        // peek leaves the intent queued, so polling this inside waitFor and checking again
        // afterwards does not use it up.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && MuseActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static ChooseInterestFragment interests(SetInfoActivity a) {
        // The interest chooser sits in a second container rather than in currentFragment. It is
        // null until the gender step leads on.
        return (ChooseInterestFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container_2);
    }

    @Test
    public void defaultAvatarNicknameTypedAgeGenderInterestsLandOnMuse() throws Exception {
        SetInfoActivity a = start();
        SetAvatarFragment avatar = (SetAvatarFragment) a.currentFragment;
        // The progress number runs from 1 on the avatar step up to 4 on the gender step.
        assertEquals(1, a.progressBar.progress);
        // The six default avatars come from the server; the grid has no children until they
        // arrive.
        waitFor(() -> avatar.avatarGrid.getChildCount() == 6);
        List<String> seeded = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            seeded.add(server.baseUrl() + "img/avatar_" + i + ".png");
        }
        assertEquals(seeded, avatar.avatarUrls);
        // Confirm stays disabled until a tile is chosen.
        assertFalse(avatar.confirmButton.isEnabled());
        // Position 1 selects the second tile, so seeded.get(1), which is avatar_2.png, must end up
        // stored.
        avatar.avatarGrid.performItemClick(avatar.avatarGrid.getChildAt(1), 1, 1);
        avatar.confirmButton.performClick();
        waitFor(() -> a.currentFragment instanceof SetNicknameFragment);
        assertEquals(2, a.progressBar.progress);

        SetNicknameFragment nickname = (SetNicknameFragment) a.currentFragment;
        // Confirm is disabled while the nickname input is empty.
        assertFalse(nickname.confirmButton.isEnabled());
        nickname.nicknameInput.setText("Ann");
        nickname.confirmButton.performClick();
        waitFor(() -> a.currentFragment instanceof SetAgeFragment);
        assertEquals(3, a.progressBar.progress);

        SetAgeFragment age = (SetAgeFragment) a.currentFragment;
        age.ageEditText.setText("30");
        age.bottomButton.performClick();
        waitFor(() -> a.currentFragment instanceof SetGenderFragment);
        assertEquals(4, a.progressBar.progress);
        // Only the gender step shows the almost_done title.
        assertEquals(a.getString(R.string.almost_done), ((TextView) a.findViewById(R.id.set_info_title)).getText());

        // The step waits for the user's pick.
        SetGenderFragment gender = (SetGenderFragment) a.currentFragment;
        waitFor(() -> gender.genderGrid.getChildCount() == 3);
        // Settling gives any stray answer time to arrive. Without a pick, the chooser must still
        // be absent and the button disabled.
        settle();
        assertTrue(interests(a) == null && !gender.bottomButton.isEnabled());
        // Child 1 stores gender 1, as checked at the end.
        gender.genderGrid.getChildAt(1).performClick();
        gender.bottomButton.performClick();
        // More than two tiles are needed, because tiles 0 and 2 are clicked next.
        waitFor(() -> interests(a) != null && interests(a).gridView.getChildCount() > 2);

        ChooseInterestFragment choose = interests(a);
        choose.gridView.getChildAt(0).performClick();
        choose.gridView.getChildAt(2).performClick();
        choose.finishButton.performClick();
        waitFor(() -> launchedMuse(a));
        // The activity finishes as MuseActivity starts, so setup does not stay behind it.
        assertTrue(a.isFinishing());

        Map<String, Object> profile = server.profile(PHONE);
        assertEquals("Ann", profile.get("nickname"));
        assertEquals(30, profile.get("age"));
        assertEquals(1, profile.get("gender"));
        assertEquals(seeded.get(1), profile.get("avatar"));
        // Compared as sets, so the order in which the server holds the tags does not matter.
        assertEquals(new HashSet<>(Arrays.asList(choose.tags.get(0), choose.tags.get(2))),
                new HashSet<>(server.interests(PHONE)));
    }

    /** A new user who quit after the avatar step comes back: her own tile or the same default avatar lead on. */
    @Test
    public void returningUserPassesAvatarStepWithOwnTileOrSameAvatar() throws Exception {
        loginAs(PHONE);
        // Three visits in turn: a default tile, then her own tile, then the same default tile.
        // Each visit must reach the nickname step, and after the last one avatar_2 is stored.
        for (boolean ownTile : new boolean[]{false, true, false}) {
            SetInfoActivity a = Robolectric.buildActivity(SetInfoActivity.class).setup().get();
            SetAvatarFragment avatar = (SetAvatarFragment) a.currentFragment;
            waitFor(() -> avatar.avatarGrid.getChildCount() == 6);
            if (ownTile) {
                avatar.selfDefinedAvatar.performClick();
            } else {
                avatar.avatarGrid.performItemClick(avatar.avatarGrid.getChildAt(1), 1, 1);
            }
            avatar.confirmButton.performClick();
            waitFor(() -> a.currentFragment instanceof SetNicknameFragment);
        }
        assertEquals(server.baseUrl() + "img/avatar_2.png", server.profile(PHONE).get("avatar"));
    }

    /** A photo taken before the default avatars arrive is uploaded; an avatar image that fails to load still leads on. */
    @Test
    public void earlyPhotoIsUploadedAndUnloadableAvatarLeadsOn() throws Exception {
        loginAs(PHONE);
        SetInfoActivity a;
        SetAvatarFragment avatar;
        // The stand-in answers under its own lock: holding it keeps the avatar list back.
        synchronized (server) {
            a = Robolectric.buildActivity(SetInfoActivity.class).setup().get();
            avatar = (SetAvatarFragment) a.currentFragment;
            File photo = image(ApplicationProvider.getApplicationContext(), "photo.png", 32);
            // The photo is handed in while the avatar list is still held back, so its upload
            // starts before the grid fills.
            avatar.onPhotoTaken(Uri.fromFile(photo), photo);
        }
        // Once the lock is released the list arrives. Confirming then must send the uploaded
        // photo, not a default tile.
        waitFor(() -> avatar.avatarGrid.getChildCount() == 6);
        avatar.confirmButton.performClick();
        waitFor(() -> a.currentFragment instanceof SetNicknameFragment);
        String url = (String) server.profile(PHONE).get("avatar");
        // Passing url as the message shows the stored value if the check fails.
        assertTrue(url, url.startsWith(server.baseUrl() + "files/"));

        // A second activity for the same account is given an avatar URL with no image behind it,
        // and must still lead on to the nickname step.
        SetInfoActivity b = Robolectric.buildActivity(SetInfoActivity.class).setup().get();
        ((SetAvatarFragment) b.currentFragment).updateAvatar(server.baseUrl() + "files/gone.png");
        waitFor(() -> b.currentFragment instanceof SetNicknameFragment);
    }

    @Test
    public void skipOnInterestStepSendsNothing() throws Exception {
        SetInfoActivity a = start();
        // Step indices start at 0 with the avatar, so 4 is the interest chooser.
        a.showStep(4);
        waitFor(() -> interests(a) != null && interests(a).gridView.getChildCount() > 0);
        interests(a).gridView.getChildAt(0).performClick();
        // Skip must start MuseActivity at once. After settling, the server must hold no interests
        // even though a tag was selected.
        interests(a).skipButton.performClick();
        assertTrue(launchedMuse(a));
        settle();
        assertTrue(server.interests(PHONE).isEmpty());
    }

    @Test
    public void ageThatDoesNotParseIsNotSentAndPickedAgeIs() throws Exception {
        SetInfoActivity a = start();
        // Index 2 is the age step; it must have its view before its fields are used.
        a.showStep(2);
        waitFor(() -> a.currentFragment instanceof SetAgeFragment && a.currentFragment.getView() != null);
        SetAgeFragment age = (SetAgeFragment) a.currentFragment;
        // Text that does not parse as a number leaves the button enabled. A click then neither
        // moves on nor sends an age, so the stored age stays 0.
        age.ageEditText.setText("abc");
        assertTrue(age.bottomButton.isEnabled());
        age.bottomButton.performClick();
        settle();
        assertTrue(a.currentFragment == age);
        assertEquals(0, server.profile(PHONE).get("age"));

        // Picked: the picker shows 18, a tap on the row below moves it to 19.
        age.spinnerIcon.performClick();
        // The picker needs a height before a touch at a y inside its next row lands on that row.
        waitFor(() -> age.agePickerLayout.getVisibility() == View.VISIBLE && age.numberPicker.getHeight() > 0);
        // One pixel below the next row's top keeps the touch inside that row rather than on its
        // border with the selected row.
        tap(age.numberPicker, age.numberPicker.nextView.getTop() + 1);
        age.agePickerLayout.findViewById(R.id.btn_confirm).performClick();
        assertEquals("19", age.ageEditText.getText().toString());
        age.bottomButton.performClick();
        waitFor(() -> a.currentFragment instanceof SetGenderFragment);
        assertEquals(19, server.profile(PHONE).get("age"));
    }

    @Test
    public void galleryPhotoIsCroppedPreviewedAndUploaded() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system starts the app's FileProvider on a device; Robolectric does not.
        Robolectric.setupContentProvider(AvatarProvider.class);
        SetInfoActivity a = start();
        SetAvatarFragment avatar = (SetAvatarFragment) a.currentFragment;
        waitFor(() -> avatar.avatarGrid.getChildCount() == 6);
        avatar.addAvatarButton.performClick();
        avatar.pickerMenu.findViewById(R.id.menu_gallery).performClick();

        // The gallery and the cropper are other apps: their answers come back as results.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(app, "gallery.png", 64))));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // photoUri is both the crop's input and its output, so the crop runs in place on the app's
        // own copy.
        assertEquals(a.photoUri, crop.intent.getData());
        assertEquals(a.photoUri, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File cropped = image(app, "cropped.png", 32);
        // The result's data points to cropped.png, a different 32 px file, so the 32 px preview
        // below shows the app reads the Uri in the result.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));

        assertEquals(View.VISIBLE, a.avatarPickerLayout.getVisibility());
        assertEquals(32, ((BitmapDrawable) a.avatarImage.getDrawable()).getBitmap().getWidth());
        a.avatarPickerLayout.findViewById(R.id.btn_confirm).performClick();
        // Confirming the preview only marks the own tile as chosen; the step's confirm below is
        // what leads on and stores the uploaded URL.
        assertEquals(View.VISIBLE, avatar.checkmark.getVisibility());
        avatar.confirmButton.performClick();
        waitFor(() -> a.currentFragment instanceof SetNicknameFragment);

        String url = (String) server.profile(PHONE).get("avatar");
        assertTrue(url, url.startsWith(server.baseUrl() + "files/"));
        // Downloads the stored URL and compares its bytes with cropped.png, so the file sent must
        // be the crop result, byte for byte.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), r.body().bytes());
        }
    }

    @Test
    public void cameraPhotoCroppedInPlaceIsPreviewed() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers one camera so the camera menu entry has a device to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Robolectric.setupContentProvider(AvatarProvider.class);
        SetInfoActivity a = start();
        SetAvatarFragment avatar = (SetAvatarFragment) a.currentFragment;
        avatar.addAvatarButton.performClick();
        avatar.pickerMenu.findViewById(R.id.menu_camera).performClick();

        // Camera and cropper write to the output Uri they are given, as real ones do.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        write(app, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 64);
        // The data is null, as when a camera writes to EXTRA_OUTPUT, so the app has to read the
        // Uri it gave the camera.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(app, out, 32);
        // Uri.parse(out.toString()) gives an equal Uri that is a different object.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.parse(out.toString())));

        assertEquals(View.VISIBLE, a.avatarPickerLayout.getVisibility());
        // A width of 32 rather than 64 shows the preview holds the crop output, not the camera
        // photo.
        assertEquals(32, ((BitmapDrawable) a.avatarImage.getDrawable()).getBitmap().getWidth());
    }

    private static void write(Application app, Uri uri, int size) throws Exception {
        // Opening through the ContentResolver lets this write to content Uris served by
        // AvatarProvider as well as to file Uris.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void tap(View v, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same time and place form a tap. An x of 10 lies inside the picker.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static File image(Application app, String name, int size) throws Exception {
        // Files go in the cache directory and overwrite any earlier file of the same name. The
        // file is returned so callers can use its Uri or its bytes.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
