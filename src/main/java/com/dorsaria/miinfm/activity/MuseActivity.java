/*
 * Runs the main screen: a pager with one page per bound device, and a shared area below it that
 * shows the selected page's record list. The device list comes from DeviceManager at start and
 * later from the view model's device, unbind and user-info results. Each change to the list
 * rebuilds the cached page fragments, swaps a record fragment into the container and posts a
 * DeviceEvent on the application's shared queue. When no device is bound, the list holds a single
 * placeholder with device id -1, which keeps the pager non-empty and switches the screen to its
 * bind button. Three overlays (date picker, device menu and SN panel) open and close through
 * ExpandAnimator and CollapseAnimator instances that share one animating flag and the mask view. A
 * snapshot of the background view is run through CommonUtils.blur once, at first draw, and handed
 * to every device fragment and its record fragment.
 */
package com.dorsaria.miinfm.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.GetMyDevicesResponse;
import com.dorsaria.miinfm.account.data.UnbindDeviceResponse;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.fragments.FragmentDevice;
import com.dorsaria.miinfm.fragments.FragmentDeviceDefault;
import com.dorsaria.miinfm.fragments.FragmentMuseRecord;
import com.dorsaria.miinfm.ui.datepicker.views.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import unnamed.AnimationListener;
import unnamed.BaseViewAnimator;
import unnamed.CollapseAnimator;
import unnamed.CommonUtils;
import unnamed.Device;
import unnamed.DeviceEvent;
import unnamed.DeviceManager;
import unnamed.DatePickerMode;
import unnamed.ExpandAnimator;
import unnamed.SessionManager;

/**
 * Main screen: shows the bound devices in a pager, the record list of the selected
 * device and the user's avatar and greeting.
 */
public class MuseActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "MuseActivity";
    private static final int REQUEST_CODE_PERMISSION_SCAN = 10035;

    /**
     * Null until the first pre-draw of just_bg has run. Fragments that exist by then get the
     * bitmap from the pre-draw listener, and later ones get it in getItem.
     */
    public Bitmap blurredBackground = null;

    /**
     * White-tinted arrows swapped onto the date picker's arrow view: up while the picker is open,
     * down once it is closed.
     */
    public Drawable arrowUpDrawable;
    public Drawable arrowDownDrawable;

    public DatePicker datePicker;
    /**
     * The arrow passed to the latest showDatePicker call. hideDatePicker sets its image, so it is
     * only set once the picker has been opened.
     */
    public ImageView dateArrow;

    public View bindButton;

    public View datePickerLayout;
    public ExpandAnimator showDatePickerAnimator;
    public CollapseAnimator hideDatePickerAnimator;

    public View deviceMenuLayout;
    public ExpandAnimator showDeviceMenuAnimator;
    public CollapseAnimator hideDeviceMenuAnimator;

    public View deviceSnLayout;
    public ExpandAnimator showDeviceSnAnimator;
    public CollapseAnimator hideDeviceSnAnimator;

    public TextView greetingView;
    public TextView nicknameView;
    public ImageView avatarView;

    /**
     * Shared by all six animator listeners. It is true from the start of any overlay animation to
     * its end, and every show and hide method returns at once while it is set, so only one overlay
     * animates at a time.
     */
    public boolean animating;
    /**
     * Set by the first successful user-info answer. Until then, every refreshViews call asks the
     * view model for user info again.
     */
    public boolean userLoaded = false;

    /**
     * The confirm dialog that is showing or was last shown. showUnbindDialog dismisses a showing
     * one before it builds a new one.
     */
    public AlertDialog unbindDialog;

    public ViewPager devicePager;

    /**
     * Index of the page whose record list fills the container. It is set by setRecordFragment and
     * read by filtering and by unbinding.
     */
    public int selectedIndex;
    /**
     * Id captured when unbind is confirmed. The unbind observer removes the first device with this
     * id.
     */
    public long selectedDeviceId;
    /**
     * Methods that read index 0 call addDefaultDevice first, so the list they see holds at least
     * the placeholder device with id -1.
     */
    public ArrayList<Device> devices = new ArrayList<>();
    /**
     * Cache from page position to fragment, filled and reused by getItem. It is cleared whenever
     * the device list changes, because positions then point at other devices.
     */
    public HashMap<Integer, FragmentDeviceDefault> fragmentMap = new HashMap<>();

    /**
     * Set when the record container goes from hidden to visible. getItem consumes it when it
     * builds page 0 and attaches that page's record fragment.
     */
    public boolean needsRefresh = false;

    public static void launch(Context context) {
        // A null context is ignored. Otherwise the activity is started with a plain explicit
        // intent and no extras.
        if (context == null) return;
        Intent intent = new Intent(context, MuseActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muse);

        View justBg = findViewById(R.id.just_bg);
        // just_bg serves only as the source for the snapshot. The listener removes itself on the
        // first pre-draw, so the capture runs once, and then the view is hidden.
        justBg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                justBg.getViewTreeObserver().removeOnPreDrawListener(this);
                justBg.destroyDrawingCache();
                justBg.setDrawingCacheEnabled(true);
                justBg.buildDrawingCache();
                // A copy of the drawing cache is taken while caching is still on, and only the
                // copy is used after that.
                blurredBackground = Bitmap.createBitmap(justBg.getDrawingCache());
                justBg.setDrawingCacheEnabled(false);
                justBg.setVisibility(View.GONE);
                // The snapshot goes through CommonUtils.blur together with the bg_block_no_radius
                // drawable, and the result replaces the field.
                blurredBackground = CommonUtils.blur(blurredBackground,
                        getResources().getDrawable(R.drawable.bg_block_no_radius), true);
                // Pages already created get the bitmap here, along with their record fragments
                // when they have one. Pages built later get it in getItem.
                Iterator<Map.Entry<Integer, FragmentDeviceDefault>> iterator =
                        fragmentMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, FragmentDeviceDefault> entry = iterator.next();
                    FragmentDeviceDefault defFragment = entry.getValue();
                    if (defFragment != null) {
                        defFragment.setBlurBitmap(blurredBackground);
                        if (defFragment.getMuseRecordFragment() != null) {
                            defFragment.getMuseRecordFragment().setBlurBitmap(blurredBackground);
                        }
                    }
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
        // Both arrows are tinted white once here and then shared by every showDatePicker and
        // hideDatePicker call.
        arrowUpDrawable = getResources().getDrawable(R.drawable.ic_spinner_up_white);
        arrowDownDrawable = getResources().getDrawable(R.drawable.ic_spinner_down_white);
        arrowUpDrawable.setTint(getResources().getColor(android.R.color.white));
        arrowDownDrawable.setTint(getResources().getColor(android.R.color.white));

        // Every button routes to onClick, which dispatches on the view id.
        findViewById(R.id.btn_card_list).setOnClickListener(this::onClick);
        findViewById(R.id.btn_scan).setOnClickListener(this::onClick);
        findViewById(R.id.btn_settings).setOnClickListener(this::onClick);
        bindButton = findViewById(R.id.btn_bind);
        bindButton.setOnClickListener(this::onClick);

        avatarView = findViewById(R.id.user_avatar);
        greetingView = findViewById(R.id.greetings);
        nicknameView = findViewById(R.id.user_name);
        datePickerLayout = findViewById(R.id.layout_date_picker);
        datePicker = datePickerLayout.findViewById(R.id.date_picker);

        // default today
        long currentMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentMillis));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, hence month + 1, so the picker receives a month from 1 to
        // 12.
        datePicker.setDate(year, month + 1);
        datePicker.setMode(DatePickerMode.SINGLE);
        datePicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String pickedDate) {
                // The picker is closed first. If another overlay animation is running,
                // hideDatePicker returns without closing it.
                hideDatePicker();
                // zero-pad each part of the picked date
                String[] partials = pickedDate.split("-");
                String date = "";
                // Example: a part "7" becomes "07", a part with two or more digits is kept as it
                // is, and the parts are joined again with "-". The result goes to the selected
                // page's record fragment through filterRecords.
                for (int i = 0; i < partials.length; i++) {
                    if (partials[i].length() == 1) {
                        partials[i] = "0" + partials[i];
                    }
                    date += partials[i];
                    if (i != partials.length - 1) {
                        date += "-";
                    }
                }
                filterRecords(date);
            }
        });

        deviceMenuLayout = findViewById(R.id.device_menu_list);
        deviceMenuLayout.findViewById(R.id.menu_unbind).setOnClickListener(this::onClick);
        deviceMenuLayout.findViewById(R.id.menu_cancel).setOnClickListener(this::onClick);

        deviceSnLayout = findViewById(R.id.device_sn_layout);
        deviceSnLayout.findViewById(R.id.menu_sn).setOnClickListener(this::onClick);

        maskView = findViewById(R.id.layout_mask);
        // Clicks on the mask close the first open overlay through hideOpenOverlay.
        maskView.setOnClickListener(this::onClick);

        // The starting list is whatever DeviceManager holds. The server list arrives later,
        // through the device observer.
        devices = DeviceManager.getInstance().getDevices();

        // add default device
        addDefaultDevice();
        devicePager = findViewById(R.id.device_pager);
        devicePager.addOnPageChangeListener(this);
        // Keeps up to two pages alive on each side of the current one.
        devicePager.setOffscreenPageLimit(2);
        devicePager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        devicePager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.device_pager_margin));
        // The adapter does not exist yet when addDefaultDevice runs above, so that call skips its
        // notify. From here on, it notifies this adapter.
        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager());
        devicePager.setAdapter(pagerAdapter);
        selectedIndex = 0;
        // Setting the adapter does not fire onPageSelected, so page 0's record fragment is
        // attached by hand after 200 ms. setRecordFragment does nothing if page 0 is not in
        // fragmentMap by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageSelected(selectedIndex);
            }
        }, 200);
        // The observers must be registered before the device request, because its answer reaches
        // the device observer.
        initViewModel();
        viewModel.getMyDevices(SessionManager.getInstance().getToken());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is handled only for request code 10034 with RESULT_OK. The scanned text in the
        // codedContent extra is only shown in a toast.
        if (requestCode == 10034 && RESULT_OK == resultCode) {
            String result = data.getStringExtra("codedContent");
            showToast("scan ok: " + result);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay. The default back handling runs only when no overlay
        // is open.
        if (!hideOpenOverlay()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored. The mask and menu ids lead to overlay handling, and the
        // remaining buttons open other screens.
        switch (view.getId()) {
            case R.id.layout_mask:
                onMaskClick();
                break;
            case R.id.btn_card_list:
                openAlbums();
                break;
            case R.id.btn_scan:
                openScan();
                break;
            case R.id.btn_settings:
                openSettings();
                break;
            case R.id.btn_bind:
                openBinding();
                break;
            case R.id.menu_unbind:
                onUnbindClick();
                break;
            case R.id.menu_cancel:
                onMenuCancel();
                break;
            case R.id.menu_sn:
                hideDeviceSn();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshViews runs on every resume, so the greeting, binding state and user view follow
        // changes made in other screens.
        refreshViews();
        // The application's devicesChanged flag requests a single device reload. It is cleared here,
        // so later resumes don't repeat the request.
        if (MuseApplication.getInstance().devicesChanged) {
            // initViewModel runs again only when viewModel is null, before the reload request is
            // made.
            if (viewModel == null) {
                initViewModel();
            }
            viewModel.getMyDevices(SessionManager.getInstance().getToken());
            MuseApplication.getInstance().devicesChanged = false;
        }
    }

    /**
     * Closes at most one overlay, checked in the order date picker, device menu, SN panel. It
     * returns whether one was visible. While an animation runs, the hide call returns early, but
     * true is still returned.
     */
    public final boolean hideOpenOverlay() {
        if (datePickerLayout.getVisibility() == View.VISIBLE) {
            hideDatePicker();
        } else if (deviceMenuLayout.getVisibility() == View.VISIBLE) {
            hideDeviceMenu();
        } else if (deviceSnLayout.getVisibility() == View.VISIBLE) {
            hideDeviceSn();
        } else {
            return false;
        }
        return true;
    }

    public final void openBinding() {
        BindingDeviceActivity.start(this);
    }

    public final void openSettings() {
        // If the application has no cached user info, a fetch starts. MyInfoActivity opens at
        // once, without waiting for that answer.
        if (MuseApplication.getInstance().userInfo == null) {
            viewModel.getUserInfo(SessionManager.getInstance().getToken());
        }
        MyInfoActivity.start(this);
    }

    // 扫码需要相机权限；授权后 EasyPermissions 再次调用本方法
    @AfterPermissionGranted(REQUEST_CODE_PERMISSION_SCAN)
    public final void openScan() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            CardScanActivity.start(this);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.require_permissions_scan),
                    REQUEST_CODE_PERMISSION_SCAN, perms);
        }
    }

    public final void openAlbums() {
        AlbumsActivity.start(this);
    }

    public final void onMaskClick() {
        hideOpenOverlay();
    }

    public final void onMenuCancel() {
        hideDeviceMenu();
    }

    public final void onUnbindClick() {
        // The menu's close animation is started first. It sets animating, so the dialog opens on
        // top of the closing menu.
        hideDeviceMenu();
        showUnbindDialog();
    }

    public final void refreshViews() {
        // The answer to the user-info request reaches the user-info observer registered in
        // initViewModel.
        updateBindingState();
        String greetings = CommonUtils.getGreeting(this);
        greetingView.setText(greetings);
        updateUserView();
        if (!userLoaded) {
            viewModel.getUserInfo(SessionManager.getInstance().getToken());
        }
    }

    public final void updateUserView() {
        // decodeFile returns null when the avatar file can't be read, which leaves the view with
        // no image.
        Bitmap bitmap = BitmapFactory.decodeFile(SessionManager.getInstance().getAvatarPath());
        avatarView.setImageBitmap(bitmap);
        String nickname = SessionManager.getInstance().getNickname();
        // Shows the nickname if there is one, else the phone number, else the default name string.
        if (!TextUtils.isEmpty(nickname)) {
            nicknameView.setText(nickname);
        } else if (!TextUtils.isEmpty(SessionManager.getInstance().getPhone())) {
            nicknameView.setText(SessionManager.getInstance().getPhone());
        } else {
            nicknameView.setText(R.string.nickname_default);
        }
    }

    public final void setRecordFragment(int position) {
        // selectedIndex changes even when the page has no cached fragment or no record fragment
        // yet. In those cases the container keeps its current content.
        selectedIndex = position;
        FragmentDeviceDefault deviceFragment = fragmentMap.get(position);
        if (deviceFragment != null) {
            Log.i(TAG, "setRecordFragment: " + position + ", in device map");
            FragmentMuseRecord recordFragment = deviceFragment.getMuseRecordFragment();
            if (recordFragment != null) {
                Log.i(TAG, "setRecordFragment: " + position + ", has muse record");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // replace removes whatever record fragment the container held, so only the
                // selected page's list is attached.
                transaction.replace(R.id.fragment_container, recordFragment);
                transaction.commit();
            } else {
                Log.i(TAG, "setRecordFragment: " + position + ", has NO muse record");
            }
        }
        // The picker's selection is cleared on every call, so no date stays marked for the newly
        // shown list.
        resetDatePicker();
    }

    public final void updateBindingState() {
        addDefaultDevice();
        // A placeholder at index 0 means no device is bound: the bind button shows and the record
        // container is hidden.
        if (devices.get(0).getDeviceId() == -1L) {
            bindButton.setVisibility(View.VISIBLE);
            findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
        } else {
            bindButton.setVisibility(View.INVISIBLE);
            View container = findViewById(R.id.fragment_container);
            // Only a change from hidden to visible sets needsRefresh. Page 0 then gets its record
            // fragment the next time getItem creates it.
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                needsRefresh = true;
            }
        }
    }

    public final void addDefaultDevice() {
        // Adds a placeholder device with id -1 when the list is null or empty, assigning a fresh
        // list rather than refilling the old one. Otherwise nothing changes.
        if (devices == null || devices.isEmpty()) {
            Device defaultDevice = new Device();
            defaultDevice.setDeviceId(-1L);
            devices = new ArrayList<>();
            devices.add(defaultDevice);
            // The adapter is told only when it exists. In onCreate, this method runs before the
            // adapter is created.
            if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        }
    }

    public void showDatePicker(ImageView arrow) {
        // Each animator and its listener are built on first use and reused. maskView is
        // shown when an overlay starts to open and hidden when one finishes closing.
        if (animating) return;
        dateArrow = arrow;
        // The arrow given by the caller points up while the picker is open. hideDatePicker points
        // it down again.
        dateArrow.setImageDrawable(arrowUpDrawable);
        if (showDatePickerAnimator == null) {
            showDatePickerAnimator = new ExpandAnimator(datePickerLayout);
            showDatePickerAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    maskView.setVisibility(View.VISIBLE);
                    animating = true;
                }
            });
        }
        showDatePickerAnimator.start();
    }

    public void showDeviceMenu() {
        if (animating) return;
        if (showDeviceMenuAnimator == null) {
            showDeviceMenuAnimator = new ExpandAnimator(deviceMenuLayout);
            showDeviceMenuAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    maskView.setVisibility(View.VISIBLE);
                    animating = true;
                }
            });
        }
        showDeviceMenuAnimator.start();
    }

    public void showDeviceSn(int index) {
        if (animating) return;
        addDefaultDevice();
        final Device device = index >= 0 && index < devices.size() ? devices.get(index) : null;
        // The panel opens only for an index inside the list whose device is not the placeholder. A
        // null SN shows as the prefix alone.
        if (device != null && device.getDeviceId() != -1L) {
            TextView snTextView = deviceSnLayout.findViewById(R.id.menu_sn);
            String snPrefix = getResources().getString(R.string.device_sn);
            String sn = device.getSn() != null ? device.getSn() : "";
            snTextView.setText(snPrefix + sn);
            if (showDeviceSnAnimator == null) {
                showDeviceSnAnimator = new ExpandAnimator(deviceSnLayout);
                showDeviceSnAnimator.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(BaseViewAnimator animator) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationStart(BaseViewAnimator animator) {
                        maskView.setVisibility(View.VISIBLE);
                        animating = true;
                    }
                });
            }
            showDeviceSnAnimator.start();
        }
    }

    public void hideDatePicker() {
        if (animating) {
            return;
        }
        if (hideDatePickerAnimator == null) {
            hideDatePickerAnimator = new CollapseAnimator(datePickerLayout);
            hideDatePickerAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    maskView.setVisibility(View.INVISIBLE);
                    animating = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    animating = true;
                }
            });
        }
        dateArrow.setImageDrawable(arrowDownDrawable);
        hideDatePickerAnimator.start();
    }

    public void hideDeviceMenu() {
        if (animating) return;
        if (hideDeviceMenuAnimator == null) {
            hideDeviceMenuAnimator = new CollapseAnimator(deviceMenuLayout);
            hideDeviceMenuAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    maskView.setVisibility(View.INVISIBLE);
                    animating = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    animating = true;
                }
            });
        }
        hideDeviceMenuAnimator.start();
    }

    public void hideDeviceSn() {
        if (animating) return;
        if (hideDeviceSnAnimator == null) {
            hideDeviceSnAnimator = new CollapseAnimator(deviceSnLayout);
            hideDeviceSnAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    maskView.setVisibility(View.INVISIBLE);
                    animating = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    animating = true;
                }
            });
        }
        hideDeviceSnAnimator.start();
    }

    public final void showUnbindDialog() {
        // Any dialog still showing is dismissed first. Nothing new is shown when only the
        // placeholder exists or when selectedIndex is outside the list.
        if (unbindDialog != null && unbindDialog.isShowing()) {
            unbindDialog.dismiss();
        }
        addDefaultDevice();
        if (devices.get(0).getDeviceId() == -1L) {
            return;
        }
        if (selectedIndex >= 0 && selectedIndex < devices.size()) {
            LayoutInflater inflater = LayoutInflater.from(MuseActivity.this);
            View dialogView = inflater.inflate(R.layout.dialog_unbind, null);
            TextView dialogTitle = dialogView.findViewById(R.id.unbind_title);
            // The title string is formatted with the SN of the selected device.
            String dialogTitleText = getResources().getString(R.string.unbind_confirm_title,
                    "" + devices.get(selectedIndex).getSn());
            dialogTitle.setText(dialogTitleText);
            dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses the dialog. The device list is left untouched.
                    if (unbindDialog != null && unbindDialog.isShowing()) {
                        unbindDialog.dismiss();
                    }
                }
            });
            dialogView.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (unbindDialog != null && unbindDialog.isShowing()) {
                        unbindDialog.dismiss();
                    }
                    // The progress shown here is hidden at the end of the unbind observer,
                    // whatever the answer is.
                    showProgress(true);
                    // The id is read from selectedIndex at confirm time, not when the dialog
                    // opened. The unbind observer later matches devices against it.
                    selectedDeviceId = devices.get(selectedIndex).getDeviceId();
                    viewModel.unbindDevice(SessionManager.getInstance().getToken(), selectedDeviceId);
                }
            });
            unbindDialog = new AlertDialog.Builder(MuseActivity.this)
                    .setView(dialogView)
                    .create();
            unbindDialog.show();
        }
    }

    public void resetDatePicker() {
        if (datePicker != null) {
            datePicker.clearSelection();
        }
    }

    /**
     * The record list was reloaded with no date filter, so the picker's mark is cleared too.
     */
    public void onDateFilterCleared() {
        resetDatePicker();
    }

    public final void filterRecords(String date) {
        // Uses selectedIndex, so the filter applies to the page last passed to setRecordFragment.
        // Nothing happens if that page or its record fragment is not built yet.
        FragmentDeviceDefault deviceFragment = fragmentMap.get(selectedIndex);
        if (deviceFragment != null) {
            FragmentMuseRecord recordFragment = deviceFragment.getMuseRecordFragment();
            if (recordFragment != null) {
                recordFragment.filterByDate(date);
            }
        }
    }

    public DevicePagerAdapter pagerAdapter;
    /**
     * Pages follow the devices list by position, and the fragments for those pages are cached in
     * fragmentMap.
     */
    public class DevicePagerAdapter extends FragmentStatePagerAdapter {
        public DevicePagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: " + position);
            // A cached fragment is returned as it is, so a page rebuilt after notifyDataSetChanged
            // reuses its fragment unless fragmentMap was cleared first.
            FragmentDeviceDefault deviceFragment = fragmentMap.get(position);
            if (deviceFragment != null) {
                Log.i(TAG, "getItem: " + position + ", in device map");
                return deviceFragment;
            }
            // The placeholder gets the default fragment. A bound device gets a FragmentDevice,
            // which is stored as a FragmentDeviceDefault.
            if (devices.get(position).getDeviceId() == -1L) {
                deviceFragment = FragmentDeviceDefault.createInstance(position,
                        devices.get(position).getDeviceId());
            } else {
                deviceFragment = FragmentDevice.newInstance(position,
                        devices.get(position).getDeviceId());
            }
            // Pages created after the pre-draw capture get the bitmap here. Earlier ones got it
            // from the listener.
            if (blurredBackground != null) deviceFragment.setBlurBitmap(blurredBackground);
            Log.i(TAG, "getItem: " + position + ", put into device map");
            fragmentMap.put(position, deviceFragment);
            // Consumes needsRefresh. Page 0 is now in the cache, so setRecordFragment can place
            // its record fragment in the container.
            if (position == 0 && needsRefresh) {
                needsRefresh = false;
                setRecordFragment(0);
            }
            return deviceFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // which is how list changes reach it.
            return POSITION_NONE;
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no saved fragment states to restore.
            return null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i(TAG, "onPageScrolled: " + position);
        // On each scroll callback, onBlurReady is called on every cached page.
        Iterator<Map.Entry<Integer, FragmentDeviceDefault>> iterator =
                fragmentMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, FragmentDeviceDefault> entry = iterator.next();
            FragmentDeviceDefault defFragment = entry.getValue();
            if (defFragment != null) {
                defFragment.onBlurReady();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected: " + position);
        // Selecting a page moves that page's record fragment into the shared container.
        setRecordFragment(position);
    }

    @Override
    public void initViewModel() {
        // Each call registers three observers bound to this activity's lifecycle. Results from the
        // view model arrive on them rather than as return values.
        super.initViewModel();
        Observer<UserInfoResponse> userInfoResponseObserver = new Observer<UserInfoResponse>() {
            @Override
            public void onChanged(UserInfoResponse userInfoResponse) {
                Log.i(TAG, "userInfoResponseObserver: " + userInfoResponse);
                // Code 0 counts as success. Other codes and null answers change nothing.
                if (userInfoResponse != null && userInfoResponse.getCode() == 0) {
                    userLoaded = true;
                    // The response is cached on the application, and openSettings checks that
                    // cache before asking again.
                    MuseApplication.getInstance().userInfo = userInfoResponse;
                    UserInfoResponse.DataBean userInfo = userInfoResponse.getData();
                    SessionManager.getInstance().saveUserInfo(userInfo.getAge(),
                            userInfo.getGender(), userInfo.getNickname(), userInfo.getPhone());
                    String lastURL = SessionManager.getInstance().getAvatarServerUrl();
                    Log.i(TAG, "lastAvatarServerUrl: " + lastURL);
                    Log.i(TAG, "avatar url from server: " + userInfo.getAvatar());
                    // The avatar is downloaded only when the server URL is non-empty and differs
                    // from the stored one. The stored URL is updated before the load finishes, and
                    // a failed load puts the old one back so a later answer tries again.
                    if (!TextUtils.isEmpty(userInfo.getAvatar()) && !userInfo.getAvatar().equals(lastURL)) {
                        SessionManager.getInstance().setAvatarServerUrl(userInfo.getAvatar());
                        int cropSize = getResources().getDimensionPixelSize(R.dimen.avatar_crop_size);
                        // Loading through the application context ties the request to the
                        // application rather than to this activity. The target asks for a square
                        // of avatar_crop_size pixels.
                        Glide.with(MuseApplication.appContext).load(userInfo.getAvatar()).into(new SimpleTarget<Drawable>(cropSize, cropSize) {
                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                // updateUserView then reads the avatar again from SessionManager's
                                // avatar path.
                                SessionManager.getInstance().saveAvatarDrawable(drawable);
                                updateUserView();
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                SessionManager.getInstance().setAvatarServerUrl(lastURL);
                            }
                        });
                    }
                }
            }
        };
        viewModel.observeUserInfoResult().observe(this, userInfoResponseObserver);

        Observer<UnbindDeviceResponse> unbindDeviceResponseObserver = new Observer<UnbindDeviceResponse>() {
            @Override
            public void onChanged(UnbindDeviceResponse unbindDeviceResponse) {
                Log.i(TAG, "unbindDeviceResponseObserver: " + unbindDeviceResponse);
                // A null answer and a non-zero code both end in the failure toast.
                if (unbindDeviceResponse != null) {
                    if (unbindDeviceResponse.getCode() == 0) {
                        int unboundIndex = -1;
                        addDefaultDevice();
                        // Only the first device whose id equals selectedDeviceId is removed. A
                        // DeviceEvent built from 1 and that device goes on the shared queue under
                        // its lock.
                        for (int i = 0; i < devices.size(); i++) {
                            if (selectedDeviceId != devices.get(i).getDeviceId())
                                continue;
                            Device deviceToRemove = devices.remove(i);
                            ArrayList<DeviceEvent> deviceEvents = MuseApplication.getInstance().getDeviceEvents();
                            synchronized (deviceEvents) {
                                deviceEvents.add(new DeviceEvent(1, deviceToRemove));
                                deviceEvents.notifyAll();
                            }
                            unboundIndex = i;
                            break;
                        }
                        // The cache is cleared because positions after the removed device now
                        // belong to other devices.
                        if (unboundIndex >= 0) fragmentMap.clear();
                        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
                        // If the removal emptied the list, this puts the placeholder back and
                        // switches the screen to the bind button.
                        updateBindingState();
                        // The pager may keep its index, so no page is selected: the page now there
                        // gets the record area.
                        if (unboundIndex >= 0) setRecordFragment(devicePager.getCurrentItem());
                        showToast(R.string.unbind_success);
                    } else {
                        showToast(R.string.unbind_failed);
                    }
                } else {
                    showToast(R.string.unbind_failed);
                }
                showProgress(false);
            }
        };
        viewModel.observeUnbindDeviceResult().observe(this, unbindDeviceResponseObserver);
        Observer<GetMyDevicesResponse> getMyDevicesResponseObserver = new Observer<GetMyDevicesResponse>() {
            @Override
            public void onChanged(GetMyDevicesResponse getMyDevicesResponse) {
                if (getMyDevicesResponse != null) {
                    List<GetMyDevicesResponse.DataBean> devicesBeans = getMyDevicesResponse.getData();
                    ArrayList<Device> newDevices = new ArrayList<>();
                    // Each server entry is copied field by field into a new Device.
                    for (int i = 0; i < devicesBeans.size(); i++) {
                        Device device = new Device();
                        device.setId(devicesBeans.get(i).getId());
                        device.setDeviceId(devicesBeans.get(i).getDeviceId());
                        device.setUserId(devicesBeans.get(i).getUserId());
                        device.setStatus(devicesBeans.get(i).getStatus());
                        device.setCreateTime(devicesBeans.get(i).getCreateTime());
                        device.setUpdateTime(devicesBeans.get(i).getUpdateTime());
                        device.setSn(devicesBeans.get(i).getSn());
                        Log.i(TAG, "id: " + devicesBeans.get(i).getId());
                        Log.i(TAG, "device id: " + devicesBeans.get(i).getDeviceId());
                        Log.i(TAG, "user id: " + devicesBeans.get(i).getUserId());
                        Log.i(TAG, "status: " + devicesBeans.get(i).getStatus());
                        Log.i(TAG, "create time: " + devicesBeans.get(i).getCreateTime());
                        Log.i(TAG, "update time: " + devicesBeans.get(i).getUpdateTime());
                        Log.i(TAG, "SN: " + devicesBeans.get(i).getSn());
                        newDevices.add(device);
                    }
                    addDefaultDevice();
                    // Nothing changes when the screen already shows only the placeholder and the
                    // server returns no devices.
                    if (devices.size() == 1 && devices.get(0).getDeviceId() == -1L
                            && newDevices.isEmpty()) return;
                    // Same SNs as now: the list, pages and event queue are left as they are.
                    if (isSameDeviceList(devices, newDevices)) return;
                    // The same list object is kept and refilled. It gets the placeholder when the
                    // server has no devices.
                    devices.clear();
                    if (!newDevices.isEmpty()) {
                        devices.addAll(newDevices);
                    } else {
                        addDefaultDevice();
                    }
                    // Cleared so that getItem builds fresh pages for the new list.
                    fragmentMap.clear();
                    // Index 0 exists here, because the list was just filled or given the
                    // placeholder.
                    Log.i(TAG, "sn in mDevices: " + devices.get(0).getSn());
                    // Runs before notifyDataSetChanged, so needsRefresh is already set when the
                    // pager rebuilds its pages.
                    updateBindingState();
                    if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
                    // The rebuilt page at the pager's index gets the record area, as after an unbind.
                    setRecordFragment(devicePager.getCurrentItem());
                    // The event goes on the application's shared event queue under its lock.
                    // notifyAll wakes any thread waiting on that list.
                    ArrayList<DeviceEvent> deviceEvents = MuseApplication.getInstance().getDeviceEvents();
                    synchronized (deviceEvents) {
                        // The event is built from 0 and the new server list, which may be empty.
                        deviceEvents.add(new DeviceEvent(0, newDevices));
                        deviceEvents.notifyAll();
                    }
                }
            }
        };
        viewModel.observeMyDevicesResult().observe(this, getMyDevicesResponseObserver);
    }

    /**
     * Compares by SN only. It returns false when the sizes differ, and otherwise true when every
     * SN of listB is found among the SNs of listA. Example: A,B against B,A is the same, while A,B
     * against A,C fails on C. Duplicates are not counted, so A,B against A,A also compares as the
     * same.
     */
    public final boolean isSameDeviceList(ArrayList<Device> listA, ArrayList<Device> listB) {
        if (listA.size() != listB.size()) return false;
        HashSet<String> snSet = new HashSet<>();
        for (int i = 0; i < listA.size(); i++) {
            snSet.add(listA.get(i).getSn());
        }
        for (int i = 0; i < listB.size(); i++) {
            String sn = listB.get(i).getSn();
            if (!snSet.contains(sn)) {
                Log.i(TAG, "diff: " + sn);
                return false;
            } else {
                Log.i(TAG, "same: " + sn);
            }
        }
        return true;
    }

}
