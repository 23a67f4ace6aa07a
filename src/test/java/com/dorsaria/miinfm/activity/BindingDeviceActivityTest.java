/*
 * Drives the device-binding screen under Robolectric against the server that ServerTestBase
 * provides. The main test logs in, turns location on, grants the location permissions and opens
 * the main screen until its two devices load, then pauses it. It then steps through the type
 * chooser, a refused bind and an accepted bind, and resumes the main screen to see the third
 * device. A second test walks the three ways the screen closes before binding, and a third feeds
 * type lists straight into buildDeviceList. The login, the location shadow and the server's
 * bound-device records are shared across these steps.
 */
package com.dorsaria.miinfm.activity;

import static com.dorsaria.miinfm.activity.MyInfoActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.dorsaria.miinfm.account.data.DeviceTypeListResponse;
import com.dorsaria.miinfm.fragments.BindingDeviceFragment;
import com.dorsaria.miinfm.fragments.ChooseDeviceTypeFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BindingDeviceActivityTest extends ServerTestBase {

    /**
     * Application context whose shadow receives the location and permission settings that the
     * activities built here read.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Sets the shadow LocationManager's enabled flag; it has to be set before setup(), because the
     * activity checks location as soon as it is created.
     */
    private void setLocation(boolean on) {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(on);
    }

    /**
     * Root view of whatever fragment sits in R.id.fragment_container; it is null until that
     * fragment's view exists, which is why callers wait on shown(a) != null.
     */
    private static View shown(BindingDeviceActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /**
     * Looks the fragment up again on each call, because the shown fragment may have been replaced
     * since the last lookup.
     */
    private static void bind(BindingDeviceActivity a, String id) {
        ((EditText) shown(a).findViewById(R.id.edit_device_id)).setText(id);
        shown(a).findViewById(R.id.btn_bind_device).performClick();
    }

    @Test
    public void chooseTypeAndBindDevice() throws Exception {
        loginAs(KNOWN_PHONE);
        setLocation(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The main screen is set up first and then paused and stopped, so that restart().resume()
        // at the end can show it reloading the device list after the bind.
        ActivityController<MuseActivity> main = Robolectric.buildActivity(MuseActivity.class).setup();
        // Waits for both bound devices; the id check rules out the placeholder entry, whose id is
        // -1.
        waitFor(() -> main.get().devices.size() == 2 && main.get().devices.get(0).getDeviceId() != -1);
        settle();
        main.pause().stop();

        BindingDeviceActivity a = Robolectric.buildActivity(BindingDeviceActivity.class).setup().get();
        waitFor(() -> a.currentFragment instanceof ChooseDeviceTypeFragment && shown(a) != null);
        settle();
        // Header rows carry device_type_title and device rows carry device_type_name, so each row
        // reads whichever one it has; in the expected list each header is followed by a row with
        // empty text.
        RecyclerView grid = shown(a).findViewById(R.id.device_type_grid);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView title = item.findViewById(R.id.device_type_title);
            rows.add((title != null ? title : (TextView) item.findViewById(R.id.device_type_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Smart speakers", "", "Speaker One", "Speaker Mini", "Story players", "",
                "Story Cube"), rows);

        // Position 3 is "Speaker Mini" in the list above; tapping it opens the bind fragment, and
        // back returns to the chooser.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BindingDeviceFragment);
        a.onBackPressed();
        settle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChooseDeviceTypeFragment);
        ((RecyclerView) shown(a).findViewById(R.id.device_type_grid)).findViewHolderForAdapterPosition(6).itemView.performClick();
        // Position 6 is "Story Cube", tapped on the grid of the re-created chooser view, so the
        // binds below go through that device type.
        settle();

        // The server refuses this id: the status line shows the failure text formatted with code
        // 2001, and the activity stays open.
        bind(a, "999999");
        TextView status = shown(a).findViewById(R.id.binding_status);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.bind_device_failed, 2001), status.getText().toString());
        assertFalse(a.isFinishing());

        // The server accepts this id: the activity finishes, the server lists the device for the
        // phone, and the app-wide devicesChanged flag is raised.
        bind(a, "100003");
        waitFor(a::isFinishing);
        assertTrue(server.boundDevices(KNOWN_PHONE).contains(100003L));
        assertTrue(MuseApplication.getInstance().devicesChanged);

        // Resuming the main screen reloads the list; the new device lands last, at index 2, and
        // the pager grows to three pages.
        main.restart().resume();
        waitFor(() -> main.get().devices.size() == 3);
        assertEquals(100003L, main.get().devices.get(2).getDeviceId());
        assertEquals(3, main.get().pagerAdapter.getCount());
        // The record area shows the rebuilt first page's records, which the date filter reaches.
        settle();
        assertTrue(main.get().fragmentMap.get(0).getMuseRecordFragment()
                == main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // The flag is cleared once the main screen has acted on it.
        assertFalse(MuseApplication.getInstance().devicesChanged);
    }

    @Test
    public void locationOffOrPermissionDeniedCloses() {
        // With location off at setup, the activity shows a dialog at once; confirming it starts
        // the location settings screen.
        setLocation(false);
        ActivityController<BindingDeviceActivity> c = Robolectric.buildActivity(BindingDeviceActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertFalse(c.get().isFinishing());
        // Coming back from settings with location still off closes the screen.
        c.pause().resume();
        assertTrue("location still off after settings", c.get().isFinishing());

        // Second run with location still off: cancel on the dialog closes the screen right away.
        BindingDeviceActivity notEnabling = Robolectric.buildActivity(BindingDeviceActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(notEnabling.isFinishing());

        setLocation(true);
        // With location on, the activity asks for location permissions; denying both under request
        // code 10017 finishes it.
        BindingDeviceActivity denied = Robolectric.buildActivity(BindingDeviceActivity.class).setup().get();
        String[] perms = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(perms).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        denied.onRequestPermissionsResult(10017, perms,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    /** Rule: the chooser only when the types hold more than one device in all. */
    @Test
    public void chooserOnlyForMoreThanOneDevice() {
        // Each case lists the devices per type, giving totals of 1, 2, 2, 1 and 0; only the totals
        // of 2 expect the chooser, so {1, 0} with one device in all skips it.
        int[][] devicesPerType = {{1}, {2}, {1, 1}, {1, 0}, {}};
        boolean[] chooser = {false, true, true, false, false};
        Gson gson = new Gson();
        for (int c = 0; c < chooser.length; c++) {
            List<Map<String, Object>> types = new ArrayList<>();
            for (int n : devicesPerType[c]) {
                // Each type is a map with a "devices" list of n identical entries; the JSON round
                // trip through Gson gives buildDeviceList the parsed DataBean list.
                types.add(Map.of("type", "T", "devices", Collections.nCopies(n, Map.of("name", "D"))));
            }
            // Only create() is run, so that buildDeviceList alone decides currentFragment.
            BindingDeviceActivity a = Robolectric.buildActivity(BindingDeviceActivity.class).create().get();
            a.buildDeviceList(gson.fromJson(gson.toJson(Map.of("list", types)), DeviceTypeListResponse.DataBean.class).getList());
            assertEquals(Arrays.toString(devicesPerType[c]), chooser[c],
                    a.currentFragment instanceof ChooseDeviceTypeFragment);
        }
    }
}
