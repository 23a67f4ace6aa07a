/*
 * Walks the user through binding a device. onCreate shows the binding fragment and keeps the
 * screen on, and every onResume checks that location is switched on and location permissions are
 * held. Once both checks pass, the device type list is fetched while no result is held. Its
 * observer flattens the types into deviceList, then shows the type chooser when more than one
 * device is listed and the binding fragment otherwise. currentFragment and currentMode track the
 * fragment in the container: Back goes first to that fragment, then from binding to the chooser,
 * then out of the activity.
 */
package com.dorsaria.miinfm.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.DeviceTypeListResponse;
import com.dorsaria.miinfm.fragments.BindingDeviceFragment;
import com.dorsaria.miinfm.fragments.ChooseDeviceTypeFragment;
import com.dorsaria.miinfm.fragments.FragmentBase;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import unnamed.CommonUtils;
import unnamed.SessionManager;

public class BindingDeviceActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks,
        View.OnClickListener {
    private static final String TAG = "BindingDeviceActivity";

    /**
     * Set when the location settings screen is opened from the dialog. If location is still off at
     * the next resume, the activity finishes instead of asking again.
     */
    public boolean locationSettingsRequested = false;
    public ChooseDeviceTypeFragment deviceTypeFragment;
    public BindingDeviceFragment bindingFragment;
    public FragmentBase currentFragment;

    private static final int MODE_DEVICE_TYPES = 0;
    private static final int MODE_BINDING = 1;

    /**
     * Either MODE_DEVICE_TYPES or MODE_BINDING, updated together with currentFragment by the show
     * and back methods.
     */
    public int currentMode = MODE_DEVICE_TYPES;

    /**
     * Flat list filled by buildDeviceList and handed to the chooser fragment.
     */
    public ArrayList<Object> deviceList = new ArrayList<>();

    public AlertDialog locationDialog;

    /**
     * Null until the first pre-draw pass; each show method passes it on only once it is set.
     */
    public Bitmap backgroundBitmap = null;

    public static void start(Context context) {
        if (context == null) {
            return;
        }

        Intent i = new Intent(context, BindingDeviceActivity.class);
        context.startActivity(i);
    }

    /**
     * Initialize view model.
     */
    @Override
    public void initViewModel() {
        super.initViewModel();

        Observer<DeviceTypeListResponse> deviceTypeListObserver = new Observer<DeviceTypeListResponse>() {
            @Override
            public void onChanged(DeviceTypeListResponse deviceTypeListResponse) {
                Log.i(TAG, "deviceTypeListResponseObserver: " + deviceTypeListResponse);
                if (deviceTypeListResponse != null && deviceTypeListResponse.getCode() == 0) {
                    // Only code 0 responses build the list; anything else leaves the current
                    // fragment in place.
                    buildDeviceList(deviceTypeListResponse.getData().getList());
                }
            }
        };

        viewModel.observeDeviceTypeList().observe(this, deviceTypeListObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the location settings or the permission dialog
        // re-checks both conditions.
        checkLocationAndPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the keep-screen-on flag that onCreate set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void checkLocationAndPermissions() {
        boolean locationOn = CommonUtils.isLocationEnabled(this);
        if (!locationOn) {
            if (locationSettingsRequested) {
                // Location settings were already opened, but location is still off.
                finish();
            } else {
                showLocationDialog();
            }
        } else {
            // Location is on, check if location permissions are granted. The device types are
            // asked for once, the first time both checks pass.
            if (requestLocationPermissions() && viewModel.observeDeviceTypeList().getValue() == null) {
                viewModel.getDeviceTypeList(SessionManager.getInstance().getToken());
            }
        }
    }

    /**
     * Show device type choice fragment.
     */
    public final void showDeviceTypeFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        deviceTypeFragment = ChooseDeviceTypeFragment.newInstance(deviceList);
        // Replaces whatever fragment is in the container. The binding entry that onCreate put on
        // the back stack goes first, so Back from the chooser leaves at once.
        getSupportFragmentManager().popBackStack();
        fragmentTransaction.replace(R.id.fragment_container, deviceTypeFragment);
        fragmentTransaction.commit();
        currentFragment = deviceTypeFragment;
        currentMode = MODE_DEVICE_TYPES;

        if (backgroundBitmap != null) {
            currentFragment.setBlurBitmap(backgroundBitmap);
        }
    }

    /**
     * Pops the binding entry to uncover the chooser. When the chooser was never created, as when
     * one device or none was listed, there is nothing to go back to and the activity finishes.
     */
    public void backToDeviceTypes() {
        if (deviceTypeFragment == null) {
            finish();
            return;
        }

        getSupportFragmentManager().popBackStack();

        currentFragment = deviceTypeFragment;
        currentMode = MODE_DEVICE_TYPES;

        if (backgroundBitmap != null) {
            currentFragment.setBlurBitmap(backgroundBitmap);
        }
    }

    /**
     * addToBackStack lets the later popBackStack bring back the fragment this one replaces. The
     * four animations cover enter and exit, and the reverse pair is used when the entry is popped.
     */
    public void showBindingFragment(int searchType, boolean withAnimation) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        bindingFragment = BindingDeviceFragment.newInstance(null);
        if (withAnimation) {
            fragmentTransaction.setCustomAnimations(R.anim.fm_slide_in_left,
                    R.anim.fm_fade_out,
                    R.anim.fm_fade_in,
                    R.anim.fm_slide_out_right);
        }
        fragmentTransaction.replace(R.id.fragment_container, bindingFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        currentFragment = bindingFragment;
        currentMode = MODE_BINDING;

        if (backgroundBitmap != null) {
            currentFragment.setBlurBitmap(backgroundBitmap);
        }
    }

    /**
     * Used by the screen's back button. Unlike onBackPressed, it does not offer the press to the
     * fragment first, and it picks the step from the fragment's type instead of currentMode.
     */
    public final void handleBack() {
        if (currentFragment instanceof BindingDeviceFragment) {
            backToDeviceTypes();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For example, type A with devices a1 and a2 plus type B with b1 gives A, "", a1, a2, B, "",
     * b1 and a deviceCount of 3, so the chooser is shown. Types count only through their devices,
     * so a total of one device or none shows the binding fragment instead.
     */
    public final void buildDeviceList(List<DeviceTypeListResponse.DataBean.TypeDataBean> list) {
        int deviceCount = 0;

        for (int i = 0; i < list.size(); ++i) {
            String type = list.get(i).getType();

            deviceList.add(type);
            deviceList.add("");

            List<?> devices = list.get(i).getDevices();
            for (int j = 0; j < devices.size(); ++j) {
                ++deviceCount;
                deviceList.add(devices.get(j));
            }
        }

        if (deviceCount > 1) {
            showDeviceTypeFragment();
        } else {
            showBindingFragment(2, false);
        }
    }

    /**
     * Returns true only when both permissions are already held. Otherwise it starts the system
     * request and returns false. The outcome comes back under request code 10017 through
     * onRequestPermissionsResult to the EasyPermissions callbacks below.
     */
    public final boolean requestLocationPermissions() {
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        boolean hasPermission = EasyPermissions.hasPermissions(this, perms);

        if (hasPermission) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.require_permissions_bind_device),
                    10017, perms);
            // A false result makes checkLocationAndPermissions skip the fetch until a later resume
            // finds the permissions granted.
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granting only logs; the device type fetch happens in checkLocationAndPermissions on a
        // later resume.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // This method is called when permission is denied.

        if (isFinishing()) {
            // When the activity is already finishing, finish is not called a second time.
            return;
        }

        finish();
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
    }

    @Override
    public void onBackPressed() {
        // While the current fragment takes the press, Back goes no further.
        if (currentFragment != null && currentFragment.onBackPressed()) {
            // The fragment has handled the press, so the activity neither changes mode nor closes.
            return;
        }

        // A press in binding mode that the fragment did not take returns to the chooser, or
        // finishes if there is none.
        if (currentMode == MODE_BINDING) {
            backToDeviceTypes();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_back) {
            handleBack();
        }
    }

    public final void showLocationDialog() {

        // Any open dialog is dismissed first, so repeated resumes leave only one dialog on screen.
        if ((locationDialog != null) && (locationDialog.isShowing())) {
            locationDialog.dismiss();
        }

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_location_on, null);

        TextView cancelButton = contentView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.not_enable);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((locationDialog != null) && locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }

                // Declining to turn on location ends the binding flow.
                finish();
            }
        });

        TextView confirmButton = contentView.findViewById(R.id.confirm_button);
        confirmButton.setText(R.string.to_set);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((locationDialog != null) && locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }

                Intent intentOpenLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intentOpenLocation);
                // The flag is set after the settings screen is launched, so the next resume with
                // location still off finishes instead of showing this dialog again.
                locationSettingsRequested = true;
            }
        });

        locationDialog = (new AlertDialog.Builder(this)
                .setView(contentView)).create();
        locationDialog.show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding_device);

        View justBg = findViewById(R.id.just_bg);
        justBg.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        justBg.getViewTreeObserver().removeOnPreDrawListener(this);
                        justBg.destroyDrawingCache();
                        justBg.setDrawingCacheEnabled(true);
                        justBg.buildDrawingCache();

                        backgroundBitmap = Bitmap.createBitmap(justBg.getDrawingCache());

                        justBg.setDrawingCacheEnabled(false);
                        justBg.setVisibility(View.GONE);

                        backgroundBitmap = CommonUtils.blur(backgroundBitmap,
                                getResources().getDrawable(R.drawable.bg_block_no_radius), true);

                        // Only the fragment that is current at this moment gets the bitmap here;
                        // fragments shown later receive it from the show methods.
                        if (currentFragment != null) {
                            currentFragment.setBlurBitmap(backgroundBitmap);
                        }

                        return true;
                    }
                });

        findViewById(R.id.btn_back).setOnClickListener(this::onClick);

        // Must come before onResume runs checkLocationAndPermissions, which reads viewModel.
        initViewModel();

        // The binding fragment appears at once, on the back stack. When the device types arrive,
        // showDeviceTypeFragment pops it, or buildDeviceList shows a new binding fragment.
        showBindingFragment(2, false);

        // Keep screen on when binding device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
