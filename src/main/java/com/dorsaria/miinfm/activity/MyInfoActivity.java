/*
 * Implements the signed-in user's profile screen: it shows the avatar, an info list (nickname,
 * gender, age), a settings list and a logout button, and sends each edit to the view model. Edits
 * go out through viewModel.uploadUserInfo, and their results come back through LiveData observers
 * registered in initViewModel. Those observers write the session, reload profileState from it and
 * rebind the list and avatar. A new avatar travels a longer path: a menu, then camera or gallery,
 * then a copy into a prepared file, a system crop, a preview, an upload, the returned URL sent as
 * user info, and finally a Glide download of that URL. One busy flag, set by the expand and
 * collapse animators, keeps more than one picker or menu from animating at a time.
 */
package com.dorsaria.miinfm.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.LogoutResponse;
import com.dorsaria.miinfm.account.data.UploadAvatarResponse;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.ui.LinearItemDecoration;
import com.dorsaria.miinfm.ui.numberpicker.NumberPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unnamed.BaseViewAnimator;
import unnamed.AnimationListener;
import unnamed.CollapseAnimator;
import unnamed.CommonUtils;
import unnamed.ExpandAnimator;
import unnamed.PhotoFileUtils;
import unnamed.SessionManager;

/**
 * Handles its own view clicks in one onClick switch, and receives permission outcomes from
 * EasyPermissions through the two callback interfaces.
 */
public class MyInfoActivity extends BaseActivity
        implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {
    private static final String TAG = "MyInfoActivity";
    /**
     * Activity request codes. Camera and gallery results both lead to cropping, and a crop result
     * leads to the avatar preview.
     */
    private static final int REQUEST_CODE_CAMERA = 1111;
    private static final int REQUEST_CODE_GALLERY = 1134;
    private static final int REQUEST_CODE_CROP = 1146;
    /**
     * Permission request codes, passed to EasyPermissions and matched again in
     * onPermissionsGranted. checkStoragePermission builds a request only for the pick and save
     * codes.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 10034;
    private static final int REQUEST_CODE_PERMISSION_PICK_IMAGE = 10076;
    private static final int REQUEST_CODE_PERMISSION_SAVE_IMAGE = 10046;
    private View rootLayout;
    /**
     * Set true when any expand or collapse animation starts and false when it ends. While it is
     * true, every show and hide method below returns at once, so a second animation is dropped,
     * not queued.
     */
    private boolean busy = false;

    private ImageView avatarView;
    private NumberPicker agePicker;
    private NumberPicker genderPicker;
    private ImageView pickedAvatarView;
    /**
     * Holds the current logout or nickname dialog. Each show method dismisses one that is still
     * visible before overwriting this reference.
     */
    private AlertDialog dialog;

    /**
     * Snapshot of session values filled by loadProfileState. The rows, pickers, nickname dialog
     * and avatar view all read from it, not from SessionManager directly.
     */
    private SessionManager.ProfileState profileState = new SessionManager.ProfileState();
    /**
     * Labels for gender values 0 to 2, the same range genderPicker is limited to in onCreate. They
     * are handed to the picker through setMappingTable. The strings are read from the application
     * context when the activity object is constructed.
     */
    private HashMap<Integer, String> genderNames = new HashMap<Integer, String>() {
        {
            put(0, MuseApplication.appContext.getString(R.string.gender_male));
            put(1, MuseApplication.appContext.getString(R.string.gender_female));
            put(2, MuseApplication.appContext.getString(R.string.gender_none));
        }
    };
    /**
     * Maps row id to title. InfoViewHolder.onClick sends ids 0, 1 and 2 to the nickname, gender
     * and age actions.
     */
    private HashMap<Integer, ItemData> infoItems = new HashMap<Integer, ItemData>() {
        {
            put(0, new ItemData(-1, R.string.my_info_item_nickname));
            put(1, new ItemData(-1, R.string.my_info_item_gender));
            put(2, new ItemData(-1, R.string.my_info_item_age));
        }
    };
    /**
     * Display order of the info rows. getItemCount returns its size, and a row's position indexes
     * into it to find the row id.
     */
    private ArrayList<Integer> infoItemIds = new ArrayList<Integer>() {
        {
            add(0);
            add(1);
            add(2);
        }
    };
    /**
     * Maps settings row id to title. SettingsViewHolder.onClick sends ids 0 to 3 to binding
     * device, version, customer service and about.
     */
    private HashMap<Integer, ItemData> settingsItems = new HashMap<Integer, ItemData>() {
        {
            put(0, new ItemData(-1, R.string.my_info_item_bind_device));
            put(1, new ItemData(-1, R.string.my_info_item_version));
            put(2, new ItemData(-1, R.string.my_info_item_customer_service));
            put(3, new ItemData(-1, R.string.my_info_item_about));
        }
    };
    /**
     * Display order of the settings rows, used the same way infoItemIds is used for the info list.
     */
    private ArrayList<Integer> settingsItemIds = new ArrayList<Integer>() {
        {
            add(0);
            add(1);
            add(2);
            add(3);
        }
    };
    private RecyclerView infoList;
    private RecyclerView settingsList;
    private InfoAdapter infoAdapter;
    private SettingsAdapter settingsAdapter;

    private View avatarPickerMenu;
    private View avatarPickerLayout;
    private View agePickerLayout;
    private View genderPickerLayout;
    /**
     * Each animator is created on first use and then reused. Its listener, attached once, drives
     * busy and maskView.
     */
    private ExpandAnimator agePickerAnimator;
    private CollapseAnimator agePickerHideAnimator;
    private ExpandAnimator genderPickerAnimator;
    private CollapseAnimator genderPickerHideAnimator;
    private ExpandAnimator avatarMenuAnimator;
    private CollapseAnimator avatarMenuHideAnimator;

    /**
     * Shared target of camera capture, gallery copy and crop output. Both fields are set once in
     * onCreate by prepareAvatarPaths; requirePhotoUri throws while the URI is still null.
     */
    private Uri photoUri;
    private File photoFile;

    @Override
    public void initViewModel() {
        // Runs at the end of onCreate, after every view the observers touch has been looked up,
        // because the observers call setAvatarPreviewVisible and refreshAdapterAndAvatar. A
        // LiveData that already holds a value delivers it to a new observer once this activity is
        // active.
        super.initViewModel();

        Observer<LogoutResponse> logoutResponseObserver = new Observer<LogoutResponse>() {
            @Override
            public void onChanged(LogoutResponse logoutResponse) {
                Log.i(TAG, "logoutResponseObserver: " + logoutResponse);

                // Only code 0 counts as logged out: the session is cleared before the login screen
                // opens and this screen finishes. Any other code keeps the session. A null
                // response only hides the progress indicator.
                if (logoutResponse != null) {
                    if (logoutResponse.getCode() == 0) {
                        Toast.makeText(getApplication(), R.string.toast_log_out_ok, Toast.LENGTH_SHORT).show();
                        SessionManager.getInstance().clear();
                        LoginActivity.start(MyInfoActivity.this);
                        finish();
                    } else {
                        Toast.makeText(getApplication(), R.string.toast_log_out_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                showProgress(false);
            }
        };

        viewModel.observeLogoutResult().observe(this, logoutResponseObserver);

        // Listen result and update
        Observer<UserInfoResponse> uploadUserInfoResponseObserver = new Observer<UserInfoResponse>() {
            @Override
            public void onChanged(UserInfoResponse response) {
                Log.i(TAG, "uploadUserInfoResponseObserver: " + response);
                // Stays true unless a new avatar download starts. In that case the Glide callbacks
                // do the refresh, so the block at the end must be skipped.
                boolean shouldReloadAvatar = true;
                // On success, the response becomes the application's cached user info, and its
                // age, gender, nickname and phone go into the session. A null response or a
                // non-zero code skips straight to the final refresh, which rereads the unchanged
                // session and hides progress and preview.
                if (null != response
                        && response.getCode() == 0) {
                    // update to memory
                    MuseApplication app = MuseApplication.getInstance();
                    app.userInfo = response;
                    UserInfoResponse.DataBean data = response.getData();
                    // update the session
                    SessionManager.getInstance().saveUserInfo(data.getAge(), data.getGender(), data.getNickname(), data.getPhone());
                    // get the old avatar url
                    String lastAvatarUrl = SessionManager.getInstance().getAvatarServerUrl();
                    Log.i(TAG, "lastAvatarServerUrl: " + lastAvatarUrl);
                    Log.i(TAG, "avatar url from server: " + data.getAvatar());
                    // Save the avatar if user chose new one
                    if (!TextUtils.isEmpty(data.getAvatar())
                            // 后台收到头像更新后会传回用户所有信息，如果是更新了头像，
                            // 在收到数据后再读取两个字段进行显示。否则只刷新 profileState
                            && !data.getAvatar().equals(lastAvatarUrl)) {
                        // reset flag
                        shouldReloadAvatar = false;

                        // The new URL is stored before the download finishes. A later response
                        // carrying the same URL therefore takes the immediate-refresh path while
                        // this download has not completed; a failed download puts the old URL back.
                        SessionManager.getInstance().setAvatarServerUrl(data.getAvatar());
                        // Glide is asked for a square drawable of the crop size. For example, if
                        // the dimension resolves to 300 px, the target is 300 x 300.
                        final int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_crop_size);
                        // Loaded with the application context, so the request follows the
                        // application's lifecycle rather than this activity's.
                        Glide.with(MuseApplication.appContext)
                                .load(data.getAvatar())
                                .into(new SimpleTarget<Drawable>(avatarSize, avatarSize) {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        // The drawable is stored in the session before
                                        // loadProfileState rereads the profile and the list and
                                        // avatar view are rebound.
                                        SessionManager.getInstance().saveAvatarDrawable(resource);
                                        loadProfileState();
                                        // notifyData changed
                                        refreshAdapterAndAvatar();
                                        showProgress(false);
                                        setAvatarPreviewVisible(false);
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // The old URL goes back, so a later response with the new
                                        // one downloads it again; the profile is refreshed as
                                        // without a new avatar.
                                        SessionManager.getInstance().setAvatarServerUrl(lastAvatarUrl);
                                        loadProfileState();
                                        refreshAdapterAndAvatar();
                                        showProgress(false);
                                        setAvatarPreviewVisible(false);
                                    }
                                });
                    }
                }
                // Taken when no download was started: the avatar URL was empty or unchanged, or
                // the response was null or not code 0.
                if (shouldReloadAvatar) {
                    loadProfileState();
                    // notifyData changed
                    refreshAdapterAndAvatar();
                    showProgress(false);
                    setAvatarPreviewVisible(false);
                }
            }
        };

        viewModel.observeUserInfoResult().observe(this, uploadUserInfoResponseObserver);

        Observer<UploadAvatarResponse> uploadAvatarResponseObserver = new Observer<UploadAvatarResponse>() {
            @Override
            public void onChanged(UploadAvatarResponse response) {
                Log.i(TAG, "uploadAvatarResponseObserver: " + response);
                // A non-empty uploaded URL keeps the progress indicator up. saveAvatarUrl sends it
                // with uploadUserInfo, and the user info observer hides the indicator once that
                // round trip ends. An empty URL, a null response or a non-zero code ends the chain
                // here.
                boolean shouldQuit = true;
                if (null != response
                        && response.getCode() == 0) {
                    // getData is read only after code 0 has been checked. The URL it carries is
                    // the one sent on to the server as the avatar field.
                    String url = response.getData().getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        Log.i(TAG, "uploaded url: " + url);
                        // reset flag
                        shouldQuit = false;
                        // update to server
                        saveAvatarUrl(url);
                    }
                }
                if (shouldQuit) {
                    showProgress(false);
                }
            }
        };

        viewModel.observeUploadAvatarResult().observe(this, uploadAvatarResponseObserver);
    }

    // 单击头像
    private void onAvatarClicked() {
        // Has no effect while another animation runs, because showAvatarMenu checks busy.
        showAvatarMenu();
    }

    // 单击蒙层
    private void onMaskClicked() {
        dismissTopPopup();
    }

    // “拍摄照片”项目点击
    private void onCameraRowClicked() {
        // The menu collapse is started, and the camera launch or permission request follows at
        // once without waiting for the animation to end.
        hideAvatarMenuAnimation();
        launchCamera();
    }

    // 头像菜单隐藏
    private void hideAvatarMenu() {
        hideAvatarMenuAnimation();
    }

    // “从相册中选择”项目点击
    private void onGalleryRowClicked() {
        // Same sequence as the camera row: the collapse starts, then the picker or the storage
        // permission request follows.
        hideAvatarMenuAnimation();
        launchGalleryPicker();
    }

    // “昵称”项目点击
    private void onNicknameRowClicked() {
        showNicknameDialog();
    }

    // “性别”项目点击
    private void onGenderRowClicked() {
        showGenderPicker();
    }

    // “性别”项目收起
    private void hideGenderPicker() {
        hideGenderPickerAnimation();
    }

    // “性别”项目保存
    private void saveGender() {
        // Progress is hidden by the user info observer once the upload returns. Only the gender
        // slot carries a real value: -1 fills the age slot and empty strings fill the nickname and
        // avatar slots, the same pattern saveAge, the nickname dialog and saveAvatarUrl use for
        // fields they do not edit.
        showProgress(true);
        // save to server
        viewModel.uploadUserInfo(
                SessionManager.getInstance().getToken(),
                -1,
                genderPicker.getValue(),
                "",
                ""
        );
        // The collapse is requested after the upload starts. If an animation is still running,
        // busy makes this call return and the picker stays open.
        hideGenderPickerAnimation();
    }

    // “年龄”项目点击
    private void onAgeRowClicked() {
        showAgePicker();
    }

    // “年龄”项目收起
    private void hideAgePicker() {
        hideAgePickerAnimation();
    }

    // “年龄”项目保存
    private void saveAge() {
        showProgress(true);
        // The age slot carries agePicker's current value. The gender slot gets -1 and both text
        // slots get empty strings.
        viewModel.uploadUserInfo(
                SessionManager.getInstance().getToken(),
                agePicker.getValue(),
                -1,
                "",
                ""
        );
        // hide ui
        hideAgePickerAnimation();
    }

    // “版本号”项目点击
    private void onVersionRowClicked() {
    }

    // “绑定设备”项目点击
    private void openBindingDevice() {
        // Opens the binding screen on top of this one; this activity stays in the back stack.
        BindingDeviceActivity.start(this);
    }

    // “客服”项目点击
    private void openCustomerService() {
        CustomerServiceActivity.start(this);
    }

    // “关于”项目点击
    private void openAbout() {
        AboutMiinActivity.start(this);
    }

    // “退出登录”按钮点击
    private void showLogoutDialog() {
        // Dismisses any dialog still showing before the field is overwritten, so the old one is
        // not left on screen without a reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_logout, null);
        layout.findViewById(R.id.cancel_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        layout.findViewById(R.id.confirm_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Progress stays up until the logout observer runs, whatever the outcome.
                        showProgress(true);
                        viewModel.logout(SessionManager.getInstance().getToken());
                    }
                }
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setView(layout).create();
        dialog.show();
    }

    private void showNicknameDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);

        TextView title = layout.findViewById(R.id.title);
        title.setText(R.string.edit_nickname);

        // Prefilled from profileState, so the user starts from the nickname last loaded from the
        // session.
        final EditText nicknameEdit = layout.findViewById(R.id.edit);
        nicknameEdit.setText(profileState.getNickname());
        nicknameEdit.requestFocus();

        layout.findViewById(R.id.cancel_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        layout.findViewById(R.id.confirm_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        showProgress(true);
                        // The text is sent as entered. The nickname row updates only after the
                        // user info observer reloads profileState from the session.
                        viewModel.uploadUserInfo(
                                SessionManager.getInstance().getToken(),
                                -1,
                                -1,
                                nicknameEdit.getText().toString(),
                                ""
                        );
                    }
                }
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setView(layout).create();
        dialog.show();
    }

    /**
     * Either argument may be null to skip that channel, the log line or the toast. Callers here
     * pass exactly one of them.
     */
    private void showError(String logText, String toastText) {
        if (logText != null) {
            Log.e(TAG, logText);
        }
        if (toastText != null) {
            showToast(toastText);
        }
    }

    // 隐藏头像预览
    private void hideAvatarPreview() {
        setAvatarPreviewVisible(false);
    }

    // 显示或隐藏头像预览，并切换背景
    private void setAvatarPreviewVisible(boolean visible) {
        // Returns early when the layout is already in the wanted state, so repeated calls leave
        // the background alone. Hiding uses INVISIBLE, not GONE, so the layout keeps its space.
        boolean currentlyVisible = avatarPickerLayout.getVisibility() == View.VISIBLE;
        if (visible == currentlyVisible) {
            return;
        }
        avatarPickerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // 背景
        rootLayout.setBackgroundResource(visible ? R.color.dark_bg : R.drawable.activity_bg_2);
    }

    // 显示上弹框的头像 Bitmap
    private void refreshAvatarPreview() {
        if (photoFile != null) {
            setAvatarPreviewVisible(true);
            // Reads the image that the crop step, or the copy in onActivityResult, left in
            // photoFile. Decoding happens each time the preview is refreshed.
            Bitmap avatarBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            pickedAvatarView.setImageBitmap(avatarBitmap);
        } else {
            setAvatarPreviewVisible(false);
        }
    }

    // 上传头像 File
    private void uploadAvatar() {
        // Uploads whatever photoFile holds when confirm is tapped, which is the last image shown
        // in the preview.
        uploadAvatarFile(photoUri, photoFile);
    }

    // 在文件系统里随便拼一个路径，准备后用于本地生成文件
    private void prepareAvatarPaths(String accountName) {
        // PhotoFileUtils builds the file from the account name. FileProvider.getUriForFile throws
        // IllegalArgumentException when that file lies outside the paths configured for the
        // authority.
        photoFile = PhotoFileUtils.createPhotoFile(this, accountName);
        photoUri = FileProvider.getUriForFile(this, getFileProviderAuthority(), photoFile);
    }

    // 获取 fileProvider 的 authority
    private String getFileProviderAuthority() {
        // Must equal the authority of this app's declared FileProvider, or getUriForFile cannot
        // map the file to a content URI.
        return getString(R.string.photo_file_provider_authority);
    }

    // 刷新头像，优先从缓存显示
    private void refreshAvatarView() {
        // An empty path leaves whatever the view already shows. A local path is decoded directly;
        // any other path goes through Glide as a URL.
        if (!TextUtils.isEmpty(profileState.getAvatarPath())) {
            if (profileState.isAvatarLocal()) {
                Bitmap avatarBitmap = BitmapFactory.decodeFile(profileState.getAvatarPath());
                avatarView.setImageBitmap(avatarBitmap);
            } else {
                Glide.with(MuseApplication.appContext)
                        .load(profileState.getAvatarPath())
                        .into(avatarView);
            }
        }
    }

    private void refreshAdapterAndAvatar() {
        // infoAdapter is null until onCreate creates it, so the guard covers any call that arrives
        // earlier.
        if (null != infoAdapter) {
            infoAdapter.notifyDataSetChanged();
        }
        refreshAvatarView();
    }

    // 上传头像 File
    private void uploadAvatarFile(Uri avatarUri, File avatarFile) {
        // Progress is cleared by the upload observer on failure, or on success after the follow-up
        // user info round trip ends.
        showProgress(true);
        viewModel.uploadAvatar(
                SessionManager.getInstance().getToken(),
                avatarFile);
    }

    private void saveAvatarUrl(String newAvatarServerUrl) {
        // Fills only the avatar slot. Its result reaches the user info observer, which downloads
        // this URL when it differs from the one stored in the session.
        viewModel.uploadUserInfo(
                SessionManager.getInstance().getToken(),
                -1,
                -1,
                "",
                newAvatarServerUrl
        );
    }

    // 启动相机
    private void launchCamera() {
        // Without the camera permission this requests it and returns. onPermissionsGranted calls
        // launchCamera again once the permission is given.
        if (!checkCameraPermission()) {
            return;
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // Throws if prepareAvatarPaths has not run; onCreate calls it before any click can arrive.
        Uri uri = requirePhotoUri();
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags apply to URIs in the intent's ClipData, so the output URI is also placed
        // there. This lets the camera app write into the FileProvider file.
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        captureIntent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uri));
        try {
            startActivityForResult(captureIntent, REQUEST_CODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            // With no camera app available, the user gets a toast and nothing else changes.
            showError(null, getString(R.string.camera_not_found));
        }
    }

    // 相机检查
    private boolean checkCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA};
        // Returns true only when the permission is already granted. Otherwise it starts a request
        // and returns false, so callers stop and wait for the permission callback.
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.require_permissions_camera),
                    REQUEST_CODE_PERMISSION_CAMERA,
                    perms);
        }
        return false;
    }

    // 存储检查，目前区分是选择图片还是保存图片
    private boolean checkStoragePermission(int requestCode) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            // -1 marks a request code other than pick or save image. In that case no request is
            // made and the method just returns false.
            int messageRes = -1;
            if (requestCode == REQUEST_CODE_PERMISSION_PICK_IMAGE) {
                messageRes = R.string.require_permissions_select_image;
            } else if (requestCode == REQUEST_CODE_PERMISSION_SAVE_IMAGE) {
                messageRes = R.string.require_permissions_save_image;
            }
            if (messageRes != -1) {
                EasyPermissions.requestPermissions(this,
                        getString(messageRes),
                        requestCode,
                        perms);
            }
        }
        return false;
    }

    private Uri requirePhotoUri() {
        if (photoUri == null) {
            // Reached only if a capture, pick or crop is started before onCreate has prepared the
            // paths.
            throw new RuntimeException("Please Prepare savePath!");
        }
        return photoUri;
    }

    // 跳转到图片裁剪
    private void startCrop(Intent data) {
        // errorMessage stays null when data or its URI is null. In that case nothing is copied and
        // the crop reads photoUri as the camera left it.
        String errorMessage = null;
        final Uri outputUri = requirePhotoUri();

        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    // A gallery pick arrives as a content URI in data. It is copied into photoUri
                    // so the cropper works on this app's provider file, not the source.
                    boolean ret = copyUriToFile(uri, outputUri);
                    if (!ret) {
                        errorMessage = "failed";
                    }
                } catch (SecurityException e) {
                    errorMessage = e.getMessage();
                }
            }
        }
        if (errorMessage != null) {
            showError(errorMessage, null);
            return;
        }
        // The crop reads from and writes to the same URI, so the cropped image replaces the
        // captured or copied one in photoFile.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(outputUri, "image/*");
        Uri newCropUri = requirePhotoUri();
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, newCropUri);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, newCropUri));
        cropIntent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例，由于固定长宽相同，这里设置为1:1
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // fixedSize 是outputX outputY启用后，强行设定截取出来的图片的大小
        cropIntent.putExtra("fixedSize", true);
        final int cropSize = getResources().getDimensionPixelSize(R.dimen.avatar_crop_size);
        // outputX outputY 是裁剪图片的宽高
        cropIntent.putExtra("outputX", cropSize);
        cropIntent.putExtra("outputY", cropSize);
        // Any exception, not only a missing crop activity, ends in the same toast.
        try {
            startActivityForResult(cropIntent, REQUEST_CODE_CROP);
        } catch (Exception e) {
            showError(null, getString(R.string.cropper_not_found));
        }
    }

    // 复制资源
    private boolean copyUriToFile(Uri sourceUri, Uri destUri) {
        // Returns false when either URI is null or the copy throws; true only after both streams
        // have closed cleanly.
        boolean success = false;
        if (sourceUri != null && destUri != null) {
            try {
                // Copies in 16 KiB chunks (16 * 1024 = 16384 bytes). Mode "rwt" opens the
                // destination for writing and truncates it, so a shorter image leaves no tail of
                // an earlier, longer one.
                final int iobufSize = 16 * 1024;
                int totalBytesRead = 0;
                // try-with-resources closes both streams even when a read or write throws.
                try (FileOutputStream out =
                             getContentResolver().openAssetFileDescriptor(destUri, "rwt").createOutputStream();
                     InputStream in = getContentResolver().openInputStream(sourceUri)) {
                    byte[] buf = new byte[iobufSize];
                    int bytesRead;
                    // The loop ends when read returns -1 at end of stream; a 0 return would also
                    // end it.
                    while ((bytesRead = in.read(buf)) > 0) {
                        out.write(buf, 0, bytesRead);
                        totalBytesRead += bytesRead;
                    }
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "Wrote " + totalBytesRead + " bytes for photo " + sourceUri.toString());
                    }
                }
                success = true;
            } catch (IOException | NullPointerException e) {
                showError("Failed to write photo: " + sourceUri.toString() +
                        " because: " + e, null);
            }
        }
        return success;
    }

    // 从相册挑选图片
    private void launchGalleryPicker() {
        // Only the storage permission is checked. After a request, the flow resumes through
        // onPermissionsGranted with the pick code.
        if (!checkStoragePermission(REQUEST_CODE_PERMISSION_PICK_IMAGE)) {
            return;
        }
        Intent pickerIntent = new Intent(Intent.ACTION_PICK, null);
        pickerIntent.setType("image/*");
        Uri uri = requirePhotoUri();
        // The picker gets the same output URI and grants. startCrop then copies the URI returned
        // in the result data into photoUri.
        pickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        pickerIntent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uri));
        try {
            startActivityForResult(pickerIntent, REQUEST_CODE_GALLERY);
        } catch (ActivityNotFoundException e) {
            showError(null, getString(R.string.photo_picker_not_found));
        }
    }

    // 隐藏顶部的一个窗口
    private boolean dismissTopPopup() {
        // Closes at most one layer per call, checked in the order age picker, gender picker,
        // avatar menu. It returns true whenever one of them is visible, even if busy makes the
        // hide call return without animating, so a back press during an animation is consumed and
        // nothing else happens.
        if (agePickerLayout.getVisibility() == View.VISIBLE) {
            hideAgePickerAnimation();
        } else if (genderPickerLayout.getVisibility() == View.VISIBLE) {
            hideGenderPickerAnimation();
        } else if (avatarPickerMenu.getVisibility() == View.VISIBLE) {
            hideAvatarMenuAnimation();
        } else {
            return false;
        }
        return true;
    }

    private void showAvatarMenu() {
        // A call made while any expand or collapse runs is dropped.
        if (busy) {
            return;
        }
        // The listener is attached once, when the animator is first built; later calls reuse both.
        if (avatarMenuAnimator == null) {
            avatarMenuAnimator = new ExpandAnimator(avatarPickerMenu);
            avatarMenuAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    busy = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    // maskView is assigned in onCreate. It is shown at the start of
                    // every expand and hidden at the end of every collapse, so taps outside an
                    // open layer land on onMaskClicked.
                    maskView.setVisibility(View.VISIBLE);
                    // Set at the start, so a tap during the expansion cannot start the collapse.
                    busy = true;
                }
            });
        }
        avatarMenuAnimator.start();
    }

    private void hideAvatarMenuAnimation() {
        if (busy) {
            return;
        }
        if (avatarMenuHideAnimator == null) {
            avatarMenuHideAnimator = new CollapseAnimator(avatarPickerMenu);
            avatarMenuHideAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    // The mask hides only when the collapse ends. A tap on it during the animation
                    // reaches onMaskClicked, whose hide call then returns because busy is set.
                    maskView.setVisibility(View.INVISIBLE);
                    busy = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    busy = true;
                }
            });
        }
        avatarMenuHideAnimator.start();
    }

    private void showAgePicker() {
        if (busy) {
            return;
        }
        if (agePickerAnimator == null) {
            agePickerAnimator = new ExpandAnimator(agePickerLayout);
            agePickerAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    busy = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    // notifyItemChanged(2) rebinds the age row, whose arrow icon depends on
                    // agePickerLayout's visibility at bind time. 2 is the age row's position.
                    maskView.setVisibility(View.VISIBLE);
                    busy = true;
                    if (null != infoAdapter) {
                        infoAdapter.notifyItemChanged(2);
                    }
                }
            });
        }
        // Reset to the profile age on every open, so a value scrolled to and then cancelled is not
        // kept.
        agePicker.setValue(profileState.getAge());
        agePickerAnimator.start();
    }

    private void showGenderPicker() {
        if (busy) {
            return;
        }
        if (genderPickerAnimator == null) {
            genderPickerAnimator = new ExpandAnimator(genderPickerLayout);
            genderPickerAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    busy = false;
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    maskView.setVisibility(View.VISIBLE);
                    busy = true;
                    if (null != infoAdapter) {
                        // Position 1 is the gender row; rebinding it updates its arrow for the
                        // picker's visibility.
                        infoAdapter.notifyItemChanged(1);
                    }
                }
            });
        }
        // Reset on every open, like the age picker. The value must lie in the 0 to 2 range set in
        // onCreate.
        genderPicker.setValue(profileState.getGender());
        genderPickerAnimator.start();
    }

    private void hideAgePickerAnimation() {
        if (busy) {
            return;
        }
        if (agePickerHideAnimator == null) {
            agePickerHideAnimator = new CollapseAnimator(agePickerLayout);
            agePickerHideAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    maskView.setVisibility(View.INVISIBLE);
                    busy = false;
                    if (null != infoAdapter) {
                        // After the collapse the layout is no longer visible, so the rebind shows
                        // the down arrow again.
                        infoAdapter.notifyItemChanged(2);
                    }
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    busy = true;
                }
            });
        }
        agePickerHideAnimator.start();
    }

    private void hideGenderPickerAnimation() {
        if (busy) {
            return;
        }
        if (genderPickerHideAnimator == null) {
            genderPickerHideAnimator = new CollapseAnimator(genderPickerLayout);
            genderPickerHideAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    maskView.setVisibility(View.INVISIBLE);
                    busy = false;
                    if (null != infoAdapter) {
                        infoAdapter.notifyItemChanged(1);
                    }
                }

                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    busy = true;
                }
            });
        }
        genderPickerHideAnimator.start();
    }

    public static void start(Context context) {
        // A null context is ignored, and nothing is started.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, MyInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. profileState is loaded before any view reads it. Views and listeners
        // exist before initViewModel registers observers that use them. prepareAvatarPaths runs
        // before any camera, gallery or crop step can call requirePhotoUri.
        super.onCreate(savedInstanceState);

        // 更新 profile
        loadProfileState();

        setContentView(R.layout.activity_my_info);

        rootLayout = findViewById(R.id.root);

        ((TextView) findViewById(R.id.account_name)).setText(SessionManager.getInstance().getPhone());

        findViewById(R.id.btn_back).setOnClickListener(this);

        // The mask covers the screen behind an open picker or menu. The animator listeners show
        // and hide it, and a tap on it closes the top layer.
        maskView = findViewById(R.id.layout_mask);
        maskView.setOnClickListener(this);
        avatarView = findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        // 刷新头像
        refreshAvatarView();

        // 用户信息列表
        infoList = findViewById(R.id.my_info_list);
        infoList.setLayoutManager(new LinearLayoutManager(this));
        infoAdapter = new InfoAdapter();
        // Both lists use the same inset divider drawable, loaded separately for each decoration.
        Drawable decoration = getResources().getDrawable(R.drawable.list_divider_inset);
        LinearItemDecoration itemDecoration = new LinearItemDecoration(this, DividerItemDecoration.VERTICAL,
                decoration, false, infoAdapter);
        infoList.addItemDecoration(itemDecoration);
        infoList.setAdapter(infoAdapter);

        // 设置列表
        settingsList = findViewById(R.id.settings_list);
        settingsList.setLayoutManager(new LinearLayoutManager(this));
        settingsAdapter = new SettingsAdapter();
        decoration = getResources().getDrawable(R.drawable.list_divider_inset);
        itemDecoration = new LinearItemDecoration(this, DividerItemDecoration.VERTICAL,
                decoration, false, settingsAdapter);
        settingsList.addItemDecoration(itemDecoration);
        settingsList.setAdapter(settingsAdapter);

        findViewById(R.id.bottom_btn).setOnClickListener(this);

        // 编辑界面
        agePickerLayout = findViewById(R.id.layout_age_picker);
        agePickerLayout.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAge();
            }
        });

        agePickerLayout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAgePicker();
            }
        });
        agePicker = agePickerLayout.findViewById(R.id.number_picker);
        // The wheel does not wrap, and descendant focus is blocked, so no child of the picker can
        // take focus.
        agePicker.setWrapSelectorWheel(false);
        agePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        agePicker.setValue(profileState.getAge());

        genderPickerLayout = findViewById(R.id.layout_gender_picker);
        genderPickerLayout.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGender();
            }
        });
        genderPickerLayout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideGenderPicker();
            }
        });
        genderPicker = genderPickerLayout.findViewById(R.id.number_picker);
        // Range 0 to 2 matches the keys of genderNames.
        genderPicker.setMinValue(0);
        genderPicker.setMaxValue(2);
        genderPicker.setValue(profileState.getGender());
        genderPicker.setWrapSelectorWheel(false);
        genderPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        genderPicker.setMappingTable(genderNames);

        avatarPickerMenu = findViewById(R.id.avatar_picker_menu);
        View cameraBtnView = avatarPickerMenu.findViewById(R.id.menu_camera);
        cameraBtnView.setOnClickListener(this);
        // With no camera reported, the camera row is hidden and only the gallery path remains.
        if (Camera.getNumberOfCameras() == 0) {
            // 去掉“拍摄照片”项目
            cameraBtnView.setVisibility(View.GONE);
        }
        avatarPickerMenu.findViewById(R.id.menu_gallery).setOnClickListener(this);
        avatarPickerMenu.findViewById(R.id.menu_cancel).setOnClickListener(this);

        avatarPickerLayout = findViewById(R.id.layout_avatar_picker);
        avatarPickerLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);
        avatarPickerLayout.findViewById(R.id.btn_confirm).setOnClickListener(this);
        // 头像预览
        pickedAvatarView = avatarPickerLayout.findViewById(R.id.picked_avatar);

        // 在文件系统里随便拼一个路径，准备后用于相机功能的本地图片
        prepareAvatarPaths(SessionManager.getInstance().getPhone());

        initViewModel();

        MuseApplication app = MuseApplication.getInstance();
        // Fetches user info only when the application holds none from an earlier response.
        if (app.userInfo == null) {
            viewModel.getUserInfo(SessionManager.getInstance().getToken());
        }
    }

    private void loadProfileState() {
        // Copies each field from the session into profileState but touches no view, so callers
        // follow it with refreshAdapterAndAvatar.
        profileState.setAge(SessionManager.getInstance().getAge());
        profileState.setGender(SessionManager.getInstance().getGender());
        profileState.setPhone(SessionManager.getInstance().getPhone());
        profileState.setNickname(SessionManager.getInstance().getNickname());
        profileState.setAvatarPath(SessionManager.getInstance().getAvatarPath());

        // The avatar is marked local on every load, so refreshAvatarView decodes the stored path
        // as a file.
        profileState.setAvatarLocal(true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker or menu; only when none is open does the activity go
        // back.
        if (!dismissTopPopup()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // btn_cancel and btn_confirm also exist in the age and gender picker layouts, but those
        // buttons have their own listeners. So these two cases come only from the avatar preview
        // layout.
        switch (view.getId()) {
            case R.id.menu_camera:
                onCameraRowClicked();
                break;
            case R.id.menu_gallery:
                onGalleryRowClicked();
                break;
            case R.id.menu_cancel:
                hideAvatarMenu();
                break;
            case R.id.btn_back:
                // The back button skips dismissTopPopup and leaves even with a picker or menu
                // open.
                super.onBackPressed();
                break;
            case R.id.layout_mask:
                onMaskClicked();
                break;
            case R.id.avatar:
                onAvatarClicked();
                break;
            case R.id.bottom_btn:
                showLogoutDialog();
                break;
            case R.id.btn_cancel:
                hideAvatarPreview();
                break;
            case R.id.btn_confirm:
                uploadAvatar();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped, leaving photoFile and the preview as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_GALLERY:
                // Both go to cropping; startCrop tells them apart only by whether data carries a
                // URI to copy.
                startCrop(data);
                break;
            case REQUEST_CODE_CROP:
                // A crop result without a data URI shows no preview.
                if (data != null && data.getData() != null) {
                    Uri output = data.getData();
                    // If the cropper reports a URI other than photoUri, its content is copied
                    // into the prepared file (truncated first) so the preview decodes the cropped image;
                    // a failed copy, already reported, shows no preview.
                    if (!photoUri.equals(output) && !copyUriToFile(output, photoUri)) {
                        break;
                    }
                    refreshAvatarPreview();
                }
                break;
            default:
                break;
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
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());

        // Each branch checks again before acting. The save-image branch only rechecks and starts
        // nothing.
        if (REQUEST_CODE_PERMISSION_CAMERA == requestCode) {
            if (checkCameraPermission()) {
                launchCamera();
            }
        } else if (REQUEST_CODE_PERMISSION_PICK_IMAGE == requestCode) {
            if (checkStoragePermission(REQUEST_CODE_PERMISSION_PICK_IMAGE)) {
                launchGalleryPicker();
            }
        } else if (REQUEST_CODE_PERMISSION_SAVE_IMAGE == requestCode) {
            checkStoragePermission(REQUEST_CODE_PERMISSION_SAVE_IMAGE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // 选择图片中时不给权限返回时，这时系统会出现下次不再显示的对话框，
        // 需要引导用户到设置页面手动授权
        if (!isFinishing()) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this)
                        .setTitle(R.string.require_permissions_title)
                        .setRationale(R.string.require_permissions)
                        .build().show();
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
    }

    /**
     * Holds only the title resource used when a row is bound.
     */
    private static class ItemData {
        int titleRes;

        ItemData(int icon, int title) {
            this.titleRes = title;
        }
    }

    /**
     * Only the arrow view is clickable. The row id is found from the holder's layout position in
     * infoItemIds.
     */
    private class InfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconView;
        public TextView titleView;
        public TextView valueView;
        public ImageView arrowView;

        public InfoViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.item_icon);
            titleView = itemView.findViewById(R.id.item_name);
            valueView = itemView.findViewById(R.id.item_value);

            arrowView = itemView.findViewById(R.id.btn_go);
            arrowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int itemPosition = getLayoutPosition();
            // For example, the row at position 1 has id 1 and opens the gender picker.
            switch (infoItemIds.get(itemPosition)) {
                case 0:
                    onNicknameRowClicked();
                    break;
                case 1:
                    onGenderRowClicked();
                    break;
                case 2:
                    onAgeRowClicked();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same layout and click handling as InfoViewHolder, with ids looked up in settingsItemIds.
     */
    private class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconView;
        public TextView titleView;
        public TextView valueView;
        public ImageView arrowView;

        public SettingsViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.item_icon);
            titleView = itemView.findViewById(R.id.item_name);
            valueView = itemView.findViewById(R.id.item_value);

            arrowView = itemView.findViewById(R.id.btn_go);
            arrowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int itemPosition = getLayoutPosition();
            // Position is mapped through settingsItemIds, so reordering that list moves actions
            // with their titles.
            switch (settingsItemIds.get(itemPosition)) {
                case 0:
                    openBindingDevice();
                    break;
                case 1:
                    onVersionRowClicked();
                    break;
                case 2:
                    openCustomerService();
                    break;
                case 3:
                    openAbout();
                    break;
                default:
                    break;
            }
        }
    }

    private class InfoAdapter extends RecyclerView.Adapter<InfoViewHolder> {
        private Drawable arrowUpDrawable;
        private Drawable arrowDownDrawable;

        public InfoAdapter() {
            arrowUpDrawable = getResources().getDrawable(R.drawable.ic_spinner_up_white);
            arrowDownDrawable = getResources().getDrawable(R.drawable.ic_spinner_down_white);
            // Both arrow drawables are tinted white once and shared by every row.
            arrowUpDrawable.setTint(getResources().getColor(android.R.color.white));
            arrowDownDrawable.setTint(getResources().getColor(android.R.color.white));
        }

        private boolean isValidPosition(int index) {
            // Accepts 0 up to getItemCount() - 1; with three rows, 3 and -1 are rejected.
            return index < getItemCount() && index >= 0;
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {
            if (!isValidPosition(position)) {
                return;
            }
            // The title comes from infoItems through the id at this position.
            ItemData itemData = infoItems.get(infoItemIds.get(position));
            holder.titleView.setText(itemData.titleRes);

            String val = "";
            // Switches on position, not on the row id. The two agree because infoItemIds lists 0,
            // 1 and 2 in that order.
            switch (position) {
                case 2:
                    // Appending an int to the empty string gives its decimal text; for example,
                    // age 25 becomes "25".
                    val += profileState.getAge();
                    // The arrow points up while the age picker is shown and down otherwise. The
                    // animator listeners rebind this row at both ends.
                    if (agePickerLayout.getVisibility() == View.VISIBLE) {
                        holder.arrowView.setImageDrawable(arrowUpDrawable);
                    } else {
                        holder.arrowView.setImageDrawable(arrowDownDrawable);
                    }
                    break;
                case 1:
                    int genderValue = profileState.getGender();
                    // The numeric gender is turned into display text by CommonUtils, not by
                    // genderNames.
                    val = CommonUtils.getGenderText(MyInfoActivity.this, genderValue);
                    if (genderPickerLayout.getVisibility() == View.VISIBLE) {
                        holder.arrowView.setImageDrawable(arrowUpDrawable);
                    } else {
                        holder.arrowView.setImageDrawable(arrowDownDrawable);
                    }
                    break;
                case 0:
                    val = profileState.getNickname();
                    // The nickname row opens a dialog, so it always shows the forward icon.
                    holder.arrowView.setImageResource(R.drawable.ic_btn_go);
                    break;
                default:
                    break;
            }

            // The value view is made visible on every bind, so a recycled holder always shows the
            // text set here.
            holder.valueView.setVisibility(View.VISIBLE);
            holder.valueView.setText(val);
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.item_my_info, parent, false);
            return new InfoViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return infoItemIds.size();
        }
    }

    private class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> {
        private SettingsAdapter() {
        }

        private boolean isValidPosition(int index) {
            return index < getItemCount() && index >= 0;
        }

        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {
            if (!isValidPosition(position)) {
                return;
            }
            ItemData itemData = settingsItems.get(settingsItemIds.get(position));
            holder.titleView.setText(itemData.titleRes);

            String val = "";
            // Only the version row shows a value; the other rows bind an empty string.
            switch (position) {
                case 1:
                    val = CommonUtils.getVersionName(MyInfoActivity.this);
                    break;
                default:
                    break;
            }

            holder.valueView.setVisibility(View.VISIBLE);
            holder.valueView.setText(val);
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.item_my_info, parent, false);
            return new SettingsViewHolder(root);
        }

        @Override
        public int getItemCount() {
            // Four rows, one for each id in settingsItemIds.
            return settingsItemIds.size();
        }
    }
}
