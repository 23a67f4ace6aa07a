/*
 * Drives the logged-in user's profile screen under Robolectric against the HTTP server that
 * ServerTestBase provides. It edits the nickname, gender and age through the info list, replaces
 * the avatar through a gallery pick and a crop, logs out, and checks both what the screen shows
 * and the profile the server holds. Static helpers find a RecyclerView row by adapter position,
 * read its value text, or click its go button and then idle the main looper, so the picker or
 * dialog it opens is showing before the next step. Each test logs in before building the activity,
 * and waitFor polls until background answers have landed.
 */
package com.dorsaria.miinfm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.ui.numberpicker.NumberPicker;
import com.google.gson.Gson;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DeviceManager;
import unnamed.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest extends ServerTestBase {

    /**
     * The fake cropper fills its square with this colour. The test later reads it back from the
     * centre pixel of both avatar views, which shows they display the cropped output.
     */
    private static final int PHOTO_COLOR = 0xFF12AB34;

    /** Runs the looper past the pickers' and menus' animations. */
    static void settle() {
        // idleFor moves the paused looper's clock on by one second and runs everything that falls
        // due, including posted animation steps. Without it, a picker or dialog opened by a click
        // would not be shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View row(Activity a, int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so an
        // off-screen row would throw here. Callers only use positions of short lists that are
        // fully bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String value(Activity a, int listId, int position) {
        // item_value is the row's value text, for example "32" on the age row.
        return ((TextView) row(a, listId, position).findViewById(R.id.item_value)).getText().toString();
    }

    static void tap(Activity a, int listId, int position) {
        // Settling after the click lets the dialog or panel that the row opens finish appearing,
        // so the lookups that follow in the caller find it.
        row(a, listId, position).findViewById(R.id.btn_go).performClick();
        settle();
    }

    static void confirmDialog() {
        // Acts on whichever dialog was shown last, so it must follow the tap that opened the
        // dialog it is meant to confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    private Map<String, Object> profile() {
        // Reads the profile the server stored, so assertions check what was sent and not only what
        // the screen shows.
        return server.profile(KNOWN_PHONE);
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null while no drawable is set, which lets waitFor poll it. The cast assumes the
        // loaded avatar is a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int centerPixel(ImageView view) {
        Bitmap b = bitmap(view);
        // The image is one uniform colour, so any pixel would match. The centre stays inside the
        // bitmap whatever size it was scaled to.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Picks a value in the age or gender panel and confirms it. */
    private static void pick(Activity a, int panelId, int infoRow, int value) {
        // Info row 1 opens the gender panel and row 2 the age panel, matching the panelId the
        // caller passes.
        tap(a, R.id.my_info_list, infoRow);
        View panel = a.findViewById(panelId);
        ((NumberPicker) panel.findViewById(R.id.number_picker)).setValue(value);
        panel.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void profileEditsAvatarAndLogout() throws Exception {
        loginAs(KNOWN_PHONE);
        Application app = ApplicationProvider.getApplicationContext();
        MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        ImageView avatar = a.findViewById(R.id.avatar);
        // The first load is asynchronous. Both the avatar bitmap and the nickname "Lin" must have
        // arrived before the row values are read.
        waitFor(() -> bitmap(avatar) != null && "Lin".equals(value(a, R.id.my_info_list, 0)));
        assertEquals(KNOWN_PHONE, ((TextView) a.findViewById(R.id.account_name)).getText().toString());
        assertEquals(a.getString(R.string.gender_female), value(a, R.id.my_info_list, 1));
        assertEquals("32", value(a, R.id.my_info_list, 2));

        // Row 0 is the nickname. Its dialog holds an EditText whose text is sent when the dialog
        // is confirmed.
        tap(a, R.id.my_info_list, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("Bob");
        confirmDialog();
        waitFor(() -> "Bob".equals(value(a, R.id.my_info_list, 0)));
        assertEquals("Bob", profile().get("nickname"));

        // Going to male and back to female covers both directions. The settle between picks lets
        // the panel finish hiding before it is opened again.
        pick(a, R.id.layout_gender_picker, 1, 0);
        waitFor(() -> a.getString(R.string.gender_male).equals(value(a, R.id.my_info_list, 1)));
        settle();
        pick(a, R.id.layout_gender_picker, 1, 1);
        // Both the stored gender and the shown row must come back to female, so the test waits for
        // each in turn.
        waitFor(() -> Integer.valueOf(1).equals(profile().get("gender")));
        waitFor(() -> a.getString(R.string.gender_female).equals(value(a, R.id.my_info_list, 1)));
        settle();
        pick(a, R.id.layout_age_picker, 2, 31);
        waitFor(() -> "31".equals(value(a, R.id.my_info_list, 2)));
        assertEquals(31, profile().get("age"));
        settle();

        // Gallery photo -> crop -> preview -> upload.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only this file's Uri is passed on to the crop step. The image the screen later shows is
        // the PNG written to the crop output below.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // Clicking the avatar opens the picker menu, and settling lets it show so that
        // menu_gallery can be found.
        avatar.performClick();
        settle();
        a.findViewById(R.id.menu_gallery).performClick();
        settle();
        ShadowActivity shadow = shadowOf(a);
        // getNextStartedActivityForResult removes the intent it returns, so the next call sees the
        // crop intent started in answer to the pick.
        Intent pickIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // Delivers the result the way the gallery would, with the picked file's Uri as its data.
        shadow.receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The app names where it wants the crop written. Writing the PNG there below imitates a
        // real cropper.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The cropper writes its square into the output the app gave it.
        try (OutputStream out = app.getContentResolver().openOutputStream(output, "wt")) {
            Bitmap square = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            square.eraseColor(PHOTO_COLOR);
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(output));
        View preview = a.findViewById(R.id.layout_avatar_picker);
        // The crop result opens a preview panel. Confirming it starts the upload, and the panel
        // hides once the upload is handled.
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> preview.getVisibility() != View.VISIBLE);
        // An uploaded avatar's URL contains /files/, unlike the seeded img/ avatars, so this shows
        // the stored avatar changed to the upload.
        assertTrue(((String) profile().get("avatar")).contains("/files/"));
        assertEquals(PHOTO_COLOR, centerPixel(avatar));
        // A newly built main screen must show the same photo, so the new avatar reaches beyond
        // this activity.
        MuseActivity main = Robolectric.buildActivity(MuseActivity.class).setup().get();
        assertEquals(PHOTO_COLOR, centerPixel(main.avatarView));
        // Waiting until devices are loaded means the emptiness check after logout shows that
        // logout cleared them.
        waitFor(() -> !DeviceManager.getInstance().getDevices().isEmpty());

        // bottom_btn logs out, but only after its confirmation dialog is accepted.
        a.findViewById(R.id.bottom_btn).performClick();
        confirmDialog();
        waitFor(a::isFinishing);
        assertNull(SessionManager.getInstance().getToken());
        // Nothing of this account is left for the next one: not its screens, not its devices.
        Intent login = shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masking with the union of both flags and comparing to it fails if either flag is
        // missing; for example, NEW_TASK alone gives just NEW_TASK.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clearTask, login.getFlags() & clearTask);
        assertTrue(DeviceManager.getInstance().getDevices().isEmpty());
    }

    /**
     * Feeds the view model a user-info answer whose avatar URL has no image behind it. The test
     * then checks that the progress indicator still hides and the stored avatar URL stays the
     * same.
     */
    @Test
    public void avatarThatFailsToDownloadStillEndsTheUpdate() throws Exception {
        loginAs(KNOWN_PHONE);
        MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        waitFor(() -> "Lin".equals(value(a, R.id.my_info_list, 0)));
        String stored = SessionManager.getInstance().getAvatarServerUrl();
        // Progress is shown first so the test can see the failed update end it.
        a.showProgress(true);
        // The server answers with a new avatar whose image is not there.
        a.viewModel.userInfoResult.setValue(new Gson().fromJson("{\"code\":0,\"data\":{\"nickname\":\"Lin\",\"avatar\":\""
                + server.baseUrl() + "files/missing.png\"}}", UserInfoResponse.class));
        // The image download fails in the background; this waits until that failure has hidden the
        // progress.
        waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        // The old URL is kept, so the next answer with the new one tries again.
        assertEquals(stored, SessionManager.getInstance().getAvatarServerUrl());
    }

    /**
     * Taps each settings row in turn, using the array index as the row position, and checks which
     * activity that row starts.
     */
    @Test
    public void settingsRows() throws Exception {
        loginAs(KNOWN_PHONE);
        MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        waitFor(() -> true);
        // Row 1 shows the version "1.0" and is expected to start nothing.
        assertEquals("1.0", value(a, R.id.settings_list, 1));
        Class<?>[] targets = {BindingDeviceActivity.class, null, CustomerServiceActivity.class, AboutMiinActivity.class};
        for (int i = 0; i < targets.length; i++) {
            tap(a, R.id.settings_list, i);
            // getNextStartedActivity removes what it returns, so each check sees only what that
            // one tap started.
            Intent started = shadowOf(a).getNextStartedActivity();
            if (targets[i] == null) {
                assertNull(started);
            } else {
                assertEquals(targets[i].getName(), started.getComponent().getClassName());
            }
        }
    }
}
