/*
 * Guides a newly registered user through profile setup: an avatar step first, then fragment steps
 * 1 to 4 chosen by showStep, with step 5 leaving for the main screen. For the avatar, one output
 * file named from the session phone is made in onCreate and shared as a FileProvider Uri; the
 * camera writes straight into it, while a gallery pick is copied into it, and either way the image
 * then goes to the system crop activity with the same Uri as output. A crop result is copied back
 * if it arrives elsewhere and shown in a picker overlay, and confirming hands the Uri and file to
 * the avatar fragment. Camera and storage permissions go through EasyPermissions, whose granted
 * callback re-runs the action that asked for them.
 */
package com.dorsaria.miinfm.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.fragments.ChooseInterestFragment;
import com.dorsaria.miinfm.fragments.FragmentBase;
import com.dorsaria.miinfm.fragments.SetAgeFragment;
import com.dorsaria.miinfm.fragments.SetAvatarFragment;
import com.dorsaria.miinfm.fragments.SetGenderFragment;
import com.dorsaria.miinfm.fragments.SetNicknameFragment;
import com.dorsaria.miinfm.ui.MuseProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unnamed.PhotoFileUtils;
import unnamed.SessionManager;

/**
 * The set info activity
 */
public class SetInfoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks,
        View.OnClickListener {

    private static final String TAG = "SetInfoActivity";

    /**
     * These distinct request codes tell onActivityResult which intent returned and tell the
     * permission callbacks which action to resume.
     */
    private static final int REQUEST_CODE_PICK_AVATAR = 1134;
    private static final int REQUEST_CODE_CAMERA_AVATAR = 1111;
    private static final int REQUEST_CODE_CROP_AVATAR = 1146;
    private static final int REQUEST_PERMISSIONS_CAMERA = 10034;
    private static final int REQUEST_PERMISSIONS_STORAGE_AVATAR = 10076;
    private static final int REQUEST_PERMISSIONS_STORAGE_SAVE = 10046;

    public View rootLayout;
    public View avatarPickerLayout;
    public ImageView avatarImage;
    public MuseProgressBar progressBar;
    // current fragment
    public FragmentBase currentFragment;
    /**
     * Made once in onCreate and reused by camera, picker and crop, so each pick overwrites the
     * same file. requireOutputUri throws if the Uri was never prepared.
     */
    public File photoFile;
    // 跨进程共享文件
    public Uri photoUri;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent starter = new Intent(context, SetInfoActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_info);

        rootLayout = findViewById(R.id.root);

        avatarPickerLayout = findViewById(R.id.layout_avatar_picker);
        View cancelButton = avatarPickerLayout.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this::onClick);
        View confirmButton = avatarPickerLayout.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this::onClick);
        avatarImage = avatarPickerLayout.findViewById(R.id.picked_avatar);

        //photo output address
        prepareOutputFile(SessionManager.getInstance().getPhone());

        progressBar = findViewById(R.id.progress_bar);
        // direct: show avatar fragment
        showAvatarFragment();

    }

    // requestPermissions, pickImage, launchCamera
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Necessary to get the results of requesting permissions (e.g.storage)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        // 打开相机
        if (REQUEST_PERMISSIONS_CAMERA == requestCode) {
            if (checkCameraPermission()) {
                launchCamera();
            }
        }

        // 图库选图
        if (REQUEST_PERMISSIONS_STORAGE_AVATAR == requestCode) {
            if (checkStoragePermission(REQUEST_PERMISSIONS_STORAGE_AVATAR)) {
                pickImage();
            }
        }
        // 保存图片 -- not implement
        if (REQUEST_PERMISSIONS_STORAGE_SAVE == requestCode) {
            if (checkStoragePermission(REQUEST_PERMISSIONS_STORAGE_SAVE)) {

            }
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        //whether we permanently denied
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
    //-----------------------------------------------------------------



    public final boolean checkStoragePermission(int requestCode) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        }

        // The request code used in ActivityCompat.requestPermissions()
        // and returned in the Activity's onRequestPermissionsResult()
        int resourceId = -1;
        if (requestCode == REQUEST_PERMISSIONS_STORAGE_AVATAR) {
            resourceId = R.string.require_permissions_select_image;
        } else if (requestCode == REQUEST_PERMISSIONS_STORAGE_SAVE) {
            resourceId = R.string.require_permissions_save_image;
        }
        if (resourceId != -1) {
            EasyPermissions.requestPermissions(this,
                    getString(resourceId),
                    requestCode,
                    perms);
        }

        return false;
    }

    /**
     * Same pattern as the storage check with a single fixed rationale and request code.
     */
    public final boolean checkCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA};

        // Check if we have permission
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        }

        // Request one permission
        EasyPermissions.requestPermissions(this,
                getString(R.string.require_permissions_camera),
                REQUEST_PERMISSIONS_CAMERA, perms);

        return false;
    }

    /**
     * Steps 1 to 3 replace the main container, set the progress bar to step + 1 (step 2 shows 3)
     * and become currentFragment. Step 4 puts the interest fragment in a second container and
     * makes it visible, leaving progress and currentFragment unchanged. Step 5 leaves for the main
     * screen, and any other value leaves the screen unchanged.
     */
    public void showStep(int step) {
        if (step == 5) {
            //finish current activity, go to main
            returnToMuse();
            return;
        }


        FragmentBase fragment = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (step) {
            case 1:
                fragment = new SetNicknameFragment();
                break;
            case 2:
                fragment = new SetAgeFragment();
                break;
            case 3:
                fragment = new SetGenderFragment();
                break;
            case 4:
                fragment = new ChooseInterestFragment();
                break;
            default:
                break;
        }

        //transaction afterwards
        transaction.setCustomAnimations(R.anim.fm_slide_in_left,
                R.anim.fm_fade_out, R.anim.fm_fade_in, R.anim.fm_slide_out_right);

        if (fragment != null) {
            if (fragment instanceof ChooseInterestFragment) {
                transaction.replace(R.id.fragment_container_2, fragment);
                transaction.commit();
                findViewById(R.id.fragment_container_2).setVisibility(View.VISIBLE);
            } else {
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commit();

                progressBar.setProgress(step + 1);

                currentFragment = fragment;


                //-------------------------------------------------------------------------
                // special
                if (step == 3) {
                    TextView titleView = findViewById(R.id.set_info_title);
                    titleView.setText(R.string.almost_done);
                }

            }
        }
    }

    public final void returnToMuse() {
        //login flow : completed, go to main
        MuseActivity.launch(SetInfoActivity.this);
        finish();
    }


    /**
     * Decodes the whole output file into a bitmap and opens the picker; with no file, it just
     * makes sure the picker is hidden.
     */
    public final void showAvatarPreview() {
        if (photoFile != null) {
            setPickerVisible(true);

            Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            avatarImage.setImageBitmap(bitmap);
        } else {
            setPickerVisible(false);
        }
    }

    public final void onCancelAvatar() {
        setPickerVisible(false);
    }

    /**
     * Passes the result on only while the avatar fragment is current; once showStep has replaced
     * it, confirming just hides the picker.
     */
    public final void onConfirmAvatar() {
        setPickerVisible(false);
        if (currentFragment != null && currentFragment instanceof SetAvatarFragment) {
            ((SetAvatarFragment) currentFragment).onPhotoTaken(photoUri, photoFile);
        }
    }


    @Override
    public void onBackPressed() {
        // A step that closes its own picker or menu takes the press; otherwise Back leaves.
        if (currentFragment != null && currentFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_cancel:
                onCancelAvatar();
                break;
            case R.id.btn_confirm:
                onConfirmAvatar();
                break;
            default:
                break;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // part of the avatar picker
    public final void showAvatarFragment() {
        SetAvatarFragment fragment = new SetAvatarFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        currentFragment = fragment;
    }

    /**
     * The authority is read from resources and must match the FileProvider declared for the app,
     * or getUriForFile cannot build the Uri.
     */
    public final String getPhotoFileProviderAuthority() {
        return getString(R.string.photo_file_provider_authority);
    }

    /**
     * A repeated call with the current state returns early. INVISIBLE rather than GONE keeps the
     * overlay's layout space, and the root background switches to the dark color while it is
     * shown.
     */
    public final void setPickerVisible(boolean visible) {
        int visibility = avatarPickerLayout.getVisibility();
        boolean curVisible = (visibility == View.VISIBLE);
        if (visible == curVisible) {
            return;
        }
        avatarPickerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        rootLayout.setBackgroundResource(visible ? R.color.dark_bg : R.drawable.activity_bg_3);
    }

    public final void showError(@Nullable String logMsg, @Nullable String errMsg) {
        if (logMsg != null) {
            Log.e(TAG, logMsg);
        }
        if (errMsg != null) {
            showToast(errMsg);
        }
    }

    /**
     * A null name is passed on to PhotoFileUtils as it is; any failure there or in getUriForFile
     * propagates out of onCreate.
     */
    public final void prepareOutputFile(@Nullable String name) {
        photoFile = PhotoFileUtils.createPhotoFile(this, name);
        photoUri = FileProvider.getUriForFile(this, getPhotoFileProviderAuthority(), photoFile);
    }


    //------------------------------------------------------------------------
    // part of the avatar picker
    public final boolean copyUri(@NonNull Uri from, @NonNull Uri to) {
        // Checked even though both are annotated non-null, so a null from a caller gives false
        // instead of an exception.
        if (from == null || to == null) {
            return false;
        }

        // Destination opened "rwt" so it can be written through its content Uri, truncated so that
        // no tail of a longer earlier file stays behind. A null descriptor or input stream surfaces
        // as NullPointerException and is reported as a failure.
        try (FileOutputStream out = getContentResolver().openAssetFileDescriptor(to, "rwt").createOutputStream();
             InputStream in = getContentResolver().openInputStream(from)) {

            int written = 0;
            byte[] buffer = new byte[16 * 1024];
            int size;
            // Copies in 16 KiB chunks until read returns 0 or -1; the count is only used for the
            // verbose log.
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
                written += size;
            }
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Wrote " + written + " bytes for photo " + from.toString());
            }

        } catch (IOException | NullPointerException ex) {
            showError("Failed to write photo: " + from.toString() + " because: " + ex, null);
            return false;
        }

        return true;
    }

    /**
     * Asks the camera to write straight into photoUri. The read and write grants plus the ClipData
     * carry the Uri permission to whichever app handles the capture.
     */
    public void launchCamera() {
        if (!checkCameraPermission()) {
            return;
        }

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

        Uri out = requireOutputUri();
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, out);

        imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ClipData clip = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, out);
        imageCaptureIntent.setClipData(clip);

        try {
            startActivityForResult(imageCaptureIntent, REQUEST_CODE_CAMERA_AVATAR);
        } catch (ActivityNotFoundException e) {
            showError(null, getString(R.string.camera_not_found));
        }
    }

    /**
     * A gallery result with a data Uri is copied into photoUri first. A camera result usually has
     * no data, so no copy is made and the file the camera already wrote is cropped. A failed copy
     * or a SecurityException is logged without a toast and no crop starts.
     */
    public final void handleImagePicked(@Nullable Intent data) {
        Uri uri = requireOutputUri();

        String error = null;
        if (data != null && data.getData() != null) {
            Uri source = data.getData();

            try {
                boolean success = copyUri(source, uri);
                if (!success) {
                    error = "failed";
                }
            } catch (SecurityException e) {
                error = e.getMessage();
            }
        }

        if (error != null) {
            showError(error, null);
            return;
        }

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        // Returns the same Uri again, so the crop reads from and writes to the same file.
        uri = requireOutputUri();
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ClipData clip = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uri);
        cropIntent.setClipData(clip);

        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        // Requests a 1:1 crop scaled to a square of avatar_crop_size pixels on each side.
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("fixedSize", true);
        int cropSize = getResources().getDimensionPixelSize(R.dimen.avatar_crop_size);
        cropIntent.putExtra("outputX", cropSize);
        cropIntent.putExtra("outputY", cropSize);
        try {
            startActivityForResult(cropIntent, REQUEST_CODE_CROP_AVATAR);
        } catch (Exception e) {
            showError(null, getString(R.string.cropper_not_found));
        }

    }

    public void pickImage() {
        if (!checkStoragePermission(REQUEST_PERMISSIONS_STORAGE_AVATAR)) {
            return;
        }

        // Output extras and grants are set as for the camera; the image itself is read from the
        // result data in handleImagePicked.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
        photoPickerIntent.setType("image/*");
        Uri out = requireOutputUri();
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, out);

        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ClipData clip = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, out);
        photoPickerIntent.setClipData(clip);

        try {
            //start picker to get image for cropping and then use the image in cropping activity
            startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_AVATAR);
        } catch (ActivityNotFoundException e) {
            showError(null, getString(R.string.photo_picker_not_found));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or failed results are dropped without a message.
        if (resultCode != RESULT_OK) {
            return;
        }

        //after take photo/select from local gallery
        if (requestCode == REQUEST_CODE_CAMERA_AVATAR || requestCode == REQUEST_CODE_PICK_AVATAR) {
            handleImagePicked(data);
        } else if (requestCode == REQUEST_CODE_CROP_AVATAR) {
            // A crop result without data shows no preview.
            if(data != null && data.getData() != null) {
                Uri result = data.getData();
                // Copies the crop result into photoUri unless it is the same Uri. A crop result
                // without data, or one that could not be copied, shows no preview.
                if(!photoUri.equals(result) && !copyUri(result, photoUri)) {
                    return;
                }

                showAvatarPreview();
            }
        }
    }

    /**
     * Fails loudly rather than handing a null Uri to another app.
     */
    public final Uri requireOutputUri() {
        if (photoUri == null) {
            throw new RuntimeException("Please Prepare savePath!");
        }
        return photoUri;
    }

}
