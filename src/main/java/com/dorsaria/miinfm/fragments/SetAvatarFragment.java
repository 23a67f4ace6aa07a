/*
 * Runs the avatar step: a grid of default avatar URLs fetched from the server, a self-defined tile
 * showing a stored or newly taken photo, and a slide-in menu with camera, gallery and cancel
 * entries. selectedIndex links these pieces: a grid position picks a default URL,
 * avatarUrls.size() picks the self-defined tile, and -1 means nothing is picked, which keeps the
 * bottom button disabled. The bottom button either sends a URL straight to uploadUserInfo, or
 * first uploads the photo file and then sends the URL the server returns. The user-info observer
 * saves the answer, caches a new avatar image and moves the activity on.
 */
package com.dorsaria.miinfm.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.GetDefaultAvatarsResponse;
import com.dorsaria.miinfm.account.data.UploadAvatarResponse;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.activity.SetInfoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnimationListener;
import unnamed.BaseViewAnimator;
import unnamed.CollapseAnimator;
import unnamed.ExpandAnimator;
import unnamed.SessionManager;
import unnamed.ViewHolder;

/**
 * Avatar step of SetInfoActivity. The user picks a default avatar from the grid or a photo from
 * the camera or gallery. The chosen URL is sent to the server, and its answer leads on to step
 * one.
 */
public class SetAvatarFragment extends FragmentBase
        implements View.OnClickListener {
    private static final String TAG = "SetAvatarFragment";

    /**
     * Shared by the show and hide menu animators; it is true from a start callback to the matching
     * end callback, and showMenu and hideMenu return at once while it is set.
     */
    public boolean animating = false;
    public AvatarAdapter avatarAdapter;
    /**
     * -1 until the first choice; 0 to avatarUrls.size()-1 picks a default avatar, and
     * avatarUrls.size() picks the self-defined tile. With six URLs, for example, the self tile is
     * index 6, which matches no grid cell, so every grid checkmark is hidden.
     */
    public int selectedIndex = -1;
    /**
     * Holds only the non-empty URLs from the server, in server order; the adapter reads this list
     * directly.
     */
    public List<String> avatarUrls = new ArrayList<>();
    public View addAvatarButton;
    public ImageView selfDefinedAvatar;
    public View checkmark;
    public View confirmButton;
    public View pickerMenu;
    public ExpandAnimator menuShowAnimator;
    public CollapseAnimator menuHideAnimator;
    public View selfDefinedLayout;
    public GridView avatarGrid;

    /**
     * Set by onPhotoTaken and read by onBottomButtonClick to choose between uploading the photo
     * and reusing the stored URL.
     */
    public File photoFile;
    public Uri photoUri;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_set_avatar, null);
        contentView = view;

        maskView = view.findViewById(R.id.layout_mask);
        maskView.setOnClickListener(this::onClick);

        addAvatarButton = view.findViewById(R.id.avatar_add);
        addAvatarButton.setOnClickListener(this::onClick);

        selfDefinedLayout = view.findViewById(R.id.avatar_self_defined_layout);
        selfDefinedAvatar = view.findViewById(R.id.avatar_self_defined);
        selfDefinedAvatar.setOnClickListener(this::onClick);

        //先检查是否有自定义的头像
        String uploadAvatarUrl = SessionManager.getInstance().getAvatarServerUrl();
        Log.i(TAG, "uploaded url 2: " + uploadAvatarUrl);
        // A stored server URL means an avatar was uploaded before, so its image is shown in the
        // self-defined tile in place of the add button.
        if (!TextUtils.isEmpty(uploadAvatarUrl)) {
            addAvatarButton.setVisibility(View.INVISIBLE);
            selfDefinedLayout.setVisibility(View.VISIBLE);
            Glide.with(MuseApplication.appContext)
                    .load(uploadAvatarUrl)
                    .into(selfDefinedAvatar);
        } else {
            addAvatarButton.setVisibility(View.VISIBLE);
            selfDefinedLayout.setVisibility(View.INVISIBLE);
        }
        // setSelectionState shows or hides this view, and its visibility stands for "self tile
        // selected" in the default-avatar observer and in onSelfDefinedClick.
        checkmark = view.findViewById(R.id.checkmark);

        View changeBtn = view.findViewById(R.id.avatar_change);
        changeBtn.setOnClickListener(this::onClick);

        avatarGrid = view.findViewById(R.id.avatar_grid);
        avatarAdapter = new AvatarAdapter();
        avatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the cell that is already selected does nothing. A new cell redraws the
                // grid so the checkmark moves, clears the self tile's checkmark and background,
                // and enables the bottom button.
                if (null != avatarAdapter &&
                        avatarAdapter.isValidPosition(position) &&
                        selectedIndex != position) {
                    selectedIndex = position;
                    avatarAdapter.notifyDataSetChanged();

                    setSelectionState(false);

                    refreshConfirmButton();
                }
            }
        });
        avatarGrid.setAdapter(avatarAdapter);

        confirmButton = view.findViewById(R.id.bottom_btn);
        confirmButton.setOnClickListener(this::onClick);

        pickerMenu = view.findViewById(R.id.avatar_picker_menu);
        //如果这个手机没有摄像头，把那个菜单隐藏起来
        View menuCameraButton = pickerMenu.findViewById(R.id.menu_camera);
        menuCameraButton.setOnClickListener(this::onClick);
        if (Camera.getNumberOfCameras() == 0) {
            menuCameraButton.setVisibility(View.GONE);
        }

        View menuGalleryButton = pickerMenu.findViewById(R.id.menu_gallery);
        menuGalleryButton.setOnClickListener(this::onClick);

        View menuCancelButton = pickerMenu.findViewById(R.id.menu_cancel);
        menuCancelButton.setOnClickListener(this::onClick);

        //绑定viewModel
        initViewModel();

        //获取默认头像列表
        viewModel.getDefaultAvatars(SessionManager.getInstance().getToken());
        return view;
    }

    /**
     * The back press is consumed whenever the menu is VISIBLE, even when a running animation makes
     * hideMenu ignore the call.
     */
    @Override
    public boolean onBackPressed() {
        //如果消耗了事件，我们就不应该启动结束fragment的动画了，否则会重叠
        return hideMenuIfShown() ? true : super.onBackPressed();
    }

    @Override
    public void initViewModel() {
        super.initViewModel();
        Observer<GetDefaultAvatarsResponse> getDefaultAvatarsResponseObserver = new Observer<GetDefaultAvatarsResponse>() {
            @Override
            public void onChanged(@Nullable GetDefaultAvatarsResponse response) {
                Log.i(TAG, "getDefaultAvatarsResponseObserver: " + response);
                if (null != response) {
                    if (response.getCode() == 0) {
                        //刷新默认头像
                        List<String> images = response.getData().getImages();
                        // A null or empty list keeps the current URLs. Empty entries are dropped,
                        // so positions in avatarUrls can differ from the server list. A chosen self
                        // tile moves to the new avatarUrls.size().
                        if (null != images && images.size() > 0) {
                            avatarUrls.clear();
                            for (int i = 0; i < images.size(); ++i) {
                                if (!TextUtils.isEmpty(images.get(i))) {
                                    avatarUrls.add(images.get(i));
                                }
                                // Logs every server entry, including the empty ones that were
                                // skipped above.
                                Log.i(TAG, "image" + i + ": " + images.get(i));
                            }
                            if (checkmark.getVisibility() == View.VISIBLE) {
                                selectedIndex = avatarUrls.size();
                            }

                            if (null != avatarAdapter) {
                                avatarAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        };
        viewModel.observeDefaultAvatarsResult().observe(this, getDefaultAvatarsResponseObserver);


        //以下是上传图片
        Observer<UploadAvatarResponse> uploadAvatarResponseObserver = new Observer<UploadAvatarResponse>() {
            @Override
            public void onChanged(@Nullable UploadAvatarResponse response) {
                Log.i(TAG, "uploadAvatarResponseObserver: " + response);
                // failed starts as true and is cleared only when a non-empty URL comes back. In
                // that case updateAvatar keeps the progress shown while the user info is sent, and
                // the user-info observer ends it.
                boolean failed = true;
                if (null != response) {
                    if (response.getCode() == 0) {
                        String uploadAvatarUrl = response.getData().getUrl();
                        if (!TextUtils.isEmpty(uploadAvatarUrl)) {
                            failed = false;
                            updateAvatar(uploadAvatarUrl);
                        }
                    }
                }

                if (failed) {
                    showProgress(false);
                }
            }
        };
        viewModel.observeUploadAvatarResult().observe(this, uploadAvatarResponseObserver);

        //以下是最终更新用户信息
        Observer<UserInfoResponse> uploadUserInfoResponseObserver = new Observer<UserInfoResponse>() {
            @Override
            public void onChanged(@Nullable UserInfoResponse userInfoResponse) {
                Log.i(TAG, "updateUserInfoResponseObserver: " + userInfoResponse);
                // completed is cleared only when an image load starts, because that load's
                // callbacks end the progress themselves; every other outcome, null and failed
                // answers included, ends it below.
                boolean completed = true;
                if (null != userInfoResponse) {
                    if (userInfoResponse.getCode() == 0) {
                        // The answer is kept in the application object, and its age, gender,
                        // nickname and phone are saved through SessionManager before the avatar
                        // URL is compared.
                        MuseApplication.getInstance().userInfo = userInfoResponse;
                        UserInfoResponse.DataBean info = userInfoResponse.getData();
                        Log.i(TAG, "age: " + info.getAge());
                        Log.i(TAG, "gender: " + info.getGender());
                        Log.i(TAG, "nickname: " + info.getNickname());
                        Log.i(TAG, "phone: " + info.getPhone());
                        //数据本地化
                        SessionManager.getInstance().saveUserInfo(info.getAge(),
                                info.getGender(),
                                info.getNickname(),
                                info.getPhone());

                        //获取最终url
                        String lastAvatarServerUrl = SessionManager.getInstance().getAvatarServerUrl();
                        Log.i(TAG, "lastAvatarServerUrl: " + lastAvatarServerUrl);

                        //获取用户最终选择的头像
                        Log.i(TAG, "avatar url from server: " + info.getAvatar());
                        // A new avatar URL is stored, loaded at avatar_crop_size square, saved as a
                        // drawable, and then the page goes to step one (also when the load fails).
                        // When it equals the stored URL, the image is kept as it is and the page
                        // goes on at once.
                        if (!TextUtils.isEmpty(info.getAvatar()) && !info.getAvatar().equals(lastAvatarServerUrl)) {
                            completed = false;
                            //输出一份本地
                            SessionManager.getInstance().setAvatarServerUrl(info.getAvatar());

                            //把url对应的图像本地化也准备好
                            int sz = getResources().getDimensionPixelSize(R.dimen.avatar_crop_size);
                            Glide.with(MuseApplication.appContext)
                                    .load(info.getAvatar())
                                    .into(new SimpleTarget<Drawable>(sz, sz) {
                                        @Override
                                        public void onResourceReady(Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            SessionManager.getInstance().saveAvatarDrawable(resource);

                                            showProgress(false);

                                            navigateToStepOne();
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            showProgress(false);

                                            navigateToStepOne();
                                        }
                                    });
                        } else if (!TextUtils.isEmpty(info.getAvatar())) {
                            // The URL matches the stored one, so nothing is reloaded. An empty
                            // avatar URL leaves the page where it is, and only the progress is
                            // hidden.
                            navigateToStepOne();
                        }
                    }
                }

                if (completed) {
                    showProgress(false);
                }
            }
        };
        viewModel.observeUserInfoResult().observe(this, uploadUserInfoResponseObserver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_mask:
                onMaskClick();
                break;
            case R.id.avatar_add:
                onAddAvatarClick();
                break;
            case R.id.avatar_self_defined:
                onSelfDefinedClick();
                break;
            case R.id.avatar_change:
                onChangeAvatarClick();
                break;
            case R.id.menu_camera:
                onCameraClick();
                break;
            case R.id.menu_gallery:
                onGalleryClick();
                break;
            case R.id.menu_cancel:
                onMenuCancelClick();
                break;
            case R.id.bottom_btn:
                onBottomButtonClick();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the fragment is detached or hosted by another activity.
     */
    public final void navigateToStepOne() {
        if (null != getActivity() && getActivity() instanceof SetInfoActivity) {
            ((SetInfoActivity) getActivity()).showStep(1);
        }
    }

    /**
     * Unlike hideMenuIfShown, this starts the collapse without checking visibility; the menu
     * buttons call it directly.
     */
    public final void hideMenu() {
        //如果正在切换动画，直接忽略
        if (animating) {
            return;
        }

        if (null == menuHideAnimator) {
            menuHideAnimator = new CollapseAnimator(pickerMenu);
            menuHideAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    // The mask is removed only after the collapse ends, so it keeps catching taps
                    // until the menu is gone.
                    maskView.setVisibility(View.INVISIBLE);
                    animating = false;
                }
            });
        }

        menuHideAnimator.start();
    }

    /**
     * 选择菜单可见时将其隐藏并返回true，否则返回false
     */
    public final boolean hideMenuIfShown() {
        boolean ret = false;
        if (pickerMenu.getVisibility() == View.VISIBLE) {
            hideMenu();
            ret = true;
        }
        return ret;
    }

    /**
     * The add button and the change button both open the same menu.
     */
    public final void onAddAvatarClick() {
        showMenu();
    }

    public final void onChangeAvatarClick() {
        showMenu();
    }

    /**
     * An index of -1 or avatarUrls.size() leaves selectURL empty, so the photo from onPhotoTaken
     * is uploaded; with no new photo the stored avatar URL is sent again. Otherwise the default
     * URL is sent directly.
     */
    public final void onBottomButtonClick() {

        String selectURL = "";
        // With 6 URLs, selectedIndex 2 sends avatarUrls.get(2) directly. selectedIndex 6 with a
        // photo taken leaves selectURL empty, so the photo is uploaded.
        if (selectedIndex >= 0 && selectedIndex < avatarUrls.size()) {
            selectURL = avatarUrls.get(selectedIndex);
        } else if (null == photoFile) {
            selectURL = SessionManager.getInstance().getAvatarServerUrl();
        }

        //没有选中默认头像时，上传自定义的图片
        if (TextUtils.isEmpty(selectURL)) {
            uploadPhotoFile(photoUri, photoFile);
        } else {
            updateAvatar(selectURL);
        }
    }

    public final void onMaskClick() {
        hideMenuIfShown();
    }

    public final void onCameraClick() {
        // The menu starts collapsing before the activity is asked to launch the camera; if the
        // host is not SetInfoActivity, only the hide happens.
        hideMenu();

        //launch camera
        if (null != getActivity() && getActivity() instanceof SetInfoActivity) {
            ((SetInfoActivity) getActivity()).launchCamera();
        }
    }

    public final void onMenuCancelClick() {
        hideMenu();
    }

    /**
     * The same order as onCameraClick: hide first, then ask the host activity to pick an image.
     */
    public final void onGalleryClick() {
        hideMenu();

        if (null != getActivity() && getActivity() instanceof SetInfoActivity) {
            ((SetInfoActivity) getActivity()).pickImage();
        }
    }

    /**
     * Keeps the URI and file for a later upload, shows the photo in the self tile in place of the
     * add button, and then selects that tile. If the tile was already checked, onSelfDefinedClick
     * changes nothing and selectedIndex still points at it.
     */
    public void onPhotoTaken(Uri sourceUri, File f) {
        photoUri = sourceUri;
        photoFile = f;
        // decodeFile is called without options, so the full file is decoded unscaled on the
        // calling thread.
        Bitmap icon = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

        selfDefinedAvatar.setImageBitmap(icon);

        addAvatarButton.setVisibility(View.INVISIBLE);
        selfDefinedLayout.setVisibility(View.VISIBLE);

        onSelfDefinedClick();
    }

    /**
     * Only the file is sent. The answer goes to the upload-avatar observer, which passes the
     * returned URL on to updateAvatar.
     */
    public final void uploadPhotoFile(Uri sourceUri, File f) {
        showProgress(true);

        viewModel.uploadAvatar(SessionManager.getInstance().getToken(), f);
    }

    /**
     * Sends only the avatar; age and gender go as -1 and the nickname as empty. The same user-info
     * observer handles both a default URL and an uploaded one.
     */
    public final void updateAvatar(String url) {
        showProgress(true);
        //将当前头像选择的url提交到服务器
        viewModel.uploadUserInfo(SessionManager.getInstance().getToken(),
                -1,
                -1, "",
                url);
    }

    /**
     * Acts only when the tile is not already checked. Setting selectedIndex to avatarUrls.size()
     * and redrawing the grid clears every grid checkmark, because no cell has that position.
     */
    public final void onSelfDefinedClick() {
        //切换选中
        if (checkmark.getVisibility() != View.VISIBLE) {
            selectedIndex = avatarUrls.size();
            if (null != avatarAdapter) {
                avatarAdapter.notifyDataSetChanged();
            }

            setSelectionState(true);

            refreshConfirmButton();
        }
    }

    public final void refreshConfirmButton() {
        // selectedIndex is only ever set to -1, a grid position or avatarUrls.size(), so it equals
        // -1 only before the first choice, and from then on the button stays enabled.
        confirmButton.setEnabled(selectedIndex != -1);

    }

    public final void setSelectionState(boolean isSelfDefinedLayout) {
        checkmark.setVisibility(isSelfDefinedLayout ? View.VISIBLE : View.INVISIBLE);
        // Touches only the self tile; the grid cells are redrawn from selectedIndex by the
        // adapter.
        selfDefinedLayout.setBackgroundResource(isSelfDefinedLayout ? R.drawable.bg_circle_avatar : R.drawable.transparent_bg);
    }

    public final void showMenu() {
        //如果正在切换动画，直接忽略
        if (animating) {
            return;
        }

        // Built on first use and reused afterwards. The mask appears when the expansion starts, so
        // taps outside the menu reach onMaskClick.
        if (null == menuShowAnimator) {
            menuShowAnimator = new ExpandAnimator(pickerMenu);
            menuShowAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    maskView.setVisibility(View.VISIBLE);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    animating = false;

                }
            });
        }

        menuShowAnimator.start();
    }

    /**
     * Draws one cell per URL in avatarUrls and reads the outer fields directly, so changes to
     * avatarUrls or selectedIndex appear only after notifyDataSetChanged.
     */
    public class AvatarAdapter extends BaseAdapter {

        /**
         * Both getView and the grid click listener use this check to reject positions outside
         * avatarUrls.
         */
        public final boolean isValidPosition(int position) {
            if (null == avatarUrls) return false;
            return position >= 0 && position < avatarUrls.size();
        }

        @Override
        public int getCount() {
            return null == avatarUrls ? 0 : avatarUrls.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isValidPosition(position)) {
                ViewHolder holder = ViewHolder.get(parent.getContext(),
                        R.layout.item_avatar_grid,
                        convertView,
                        parent);
                ImageView ivAvatar = (ImageView) holder.getView(R.id.item_avatar);
                if (!TextUtils.isEmpty(avatarUrls.get(position))) {
                    Glide.with(MuseApplication.appContext)
                            .load(avatarUrls.get(position))
                            .into(ivAvatar);
                }

                // The checkmark and the background are set for both states on every call, so a
                // view the grid reuses shows the current selection, not an old one.
                ImageView ivCheckmark = (ImageView) holder.getView(R.id.item_checkmark);
                ivCheckmark.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);

                View layout = holder.getConvertView();
                layout.setBackgroundResource(selectedIndex == position ? R.drawable.bg_default_avatar : android.R.color.transparent);


                return layout;
            } else {
                return convertView;
            }
        }
    }
}
