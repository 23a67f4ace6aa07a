/*
 * Collects the user's age for a step of SetInfoActivity, either typed into a text field or chosen
 * from a number picker that slides in over a mask. The spinner icon opens the picker, and its
 * confirm button copies the picked value into the text field, which enables the bottom button
 * through the text watcher. The bottom button parses the text and sends the age to the view model.
 * The user-info observer then stores the answer and moves the activity to step 3. One animating
 * flag, shared by the show and hide animators, makes picker clicks do nothing while an animation
 * runs.
 */
package com.dorsaria.miinfm.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.activity.SetInfoActivity;
import com.dorsaria.miinfm.ui.numberpicker.NumberPicker;

import unnamed.AnimationListener;
import unnamed.BaseViewAnimator;
import unnamed.CollapseAnimator;
import unnamed.ExpandAnimator;
import unnamed.SessionManager;

public class SetAgeFragment extends FragmentBase
        implements View.OnClickListener {

    private static final String TAG = "SetAgeFragment";

    // UI references.
    public EditText ageEditText;
    public ImageView spinnerIcon;
    public View bottomButton;
    public NumberPicker numberPicker;
    public View agePickerLayout;
    /**
     * True from an animator's start callback to its end callback; showPicker and
     * hidePickerAnimated both test it, so only one picker animation runs at a time.
     */
    public boolean animating = false;
    /**
     * Each animator is built on its first use and reused afterwards, so its listener is attached
     * only once.
     */
    public ExpandAnimator pickerShowAnimator;
    public CollapseAnimator pickerHideAnimator;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_set_age, null);
        contentView = view;

        maskView = view.findViewById(R.id.layout_mask);
        maskView.setOnClickListener(this::onClick);

        ageEditText = view.findViewById(R.id.edit_age);
        ageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including the setText in onConfirmClick, so the bottom
                // button follows whether the field is empty.
                updateConfirmButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        spinnerIcon = view.findViewById(R.id.spinner);
        spinnerIcon.setOnClickListener(this::onClick);

        bottomButton = view.findViewById(R.id.bottom_btn);
        bottomButton.setOnClickListener(this::onClick);

        agePickerLayout = view.findViewById(R.id.layout_age_picker);
        View btnConfirm = agePickerLayout.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this::onClick);
        View btnCancel = agePickerLayout.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this::onClick);

        numberPicker = agePickerLayout.findViewById(R.id.number_picker);
        // Wrapping is switched off, and focus is blocked from reaching the picker's child views.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        initViewModel();
        viewModel.getDefaultAvatars(SessionManager.getInstance().getToken());

        return view;
    }

    /**
     * While the picker is VISIBLE, the back press is consumed and true is returned, either by
     * starting the hide or because an animation is already running; otherwise the base class
     * handles it.
     */
    @Override
    public boolean onBackPressed() {
        //如果消耗了事件，我们就不应该启动结束fragment的动画了，否则会重叠
        return hidePickerIfShown() ? true : super.onBackPressed();
    }

    @Override
    public void initViewModel() {
        super.initViewModel();
        Observer<UserInfoResponse> uploadUserInfoResponseObserver = new Observer<UserInfoResponse>() {
            @Override
            public void onChanged(@Nullable UserInfoResponse userInfoResponse) {
                Log.i(TAG, "uploadUserAgeResponseObserver: " + userInfoResponse);
                if (null != userInfoResponse) {
                    // A code of 0 counts as success, and only then is the answer kept in the
                    // application object, saved through SessionManager and the page advanced.
                    if (userInfoResponse.getCode() == 0) {
                        MuseApplication.getInstance().userInfo = userInfoResponse;
                        UserInfoResponse.DataBean info = userInfoResponse.getData();

                        //数据本地化
                        SessionManager.getInstance().saveUserInfo(info.getAge(),
                                info.getGender(),
                                info.getNickname(),
                                info.getPhone());

                        //然后切换下一个页面
                        navigateToNextStep();
                    }
                }

                // Runs for null, failed and successful answers alike, so the progress shown by
                // submitAge always ends here.
                showProgress(false);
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
            case R.id.spinner:
                showPicker();
                break;
            case R.id.btn_confirm:
                onConfirmClick();
                break;
            case R.id.btn_cancel:
                onCancelClick();
                break;
            case R.id.bottom_btn:
                submitAge();
                break;
            default:
                break;

        }
    }

    public final void submitAge() {
        int age;
        try {
            // Empty or non-numeric text throws and falls back to -1, so no request is sent; for
            // example, "25" sends 25, while "" or "abc" sends nothing, and a typed "-1" is skipped
            // too because it equals the fallback.
            age = Integer.parseInt(ageEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            age = -1;
        }
        if (age != -1) {
            showProgress(true);
            // Only the age carries a value here; gender goes as -1 and both strings as empty, and
            // the answer arrives in the observer set up in initViewModel.
            viewModel.uploadUserInfo(SessionManager.getInstance().getToken(), age,
                    -1, "", "");
        }
    }

    public final void onMaskClick() {
        hidePickerIfShown();
    }

    public final void updateConfirmButton() {
        // Enabled for any non-empty text, even text that submitAge cannot parse.
        bottomButton.setEnabled(ageEditText.getText().length() > 0);
    }

    public final void showPicker() {
        //如果正在切换动画，直接忽略
        if (animating) {
            return;
        }

        // No visibility check is made here; a call while no animation runs starts the expand
        // animator again.
        if (null == pickerShowAnimator) {
            pickerShowAnimator = new ExpandAnimator(agePickerLayout);
            pickerShowAnimator.setHiddenVisibility(View.INVISIBLE);
            pickerShowAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    // The mask goes up when the expansion starts, so taps outside the picker reach
                    // onMaskClick from then on.
                    maskView.setVisibility(View.VISIBLE);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    animating = false;

                }
            });
        }

        spinnerIcon.setImageResource(R.drawable.ic_spinner_up);
        pickerShowAnimator.start();
    }

    /**
     * Does nothing when the fragment is detached or hosted by another activity.
     */
    public final void navigateToNextStep() {
        FragmentActivity activity = getActivity();
        if (null != activity && activity instanceof SetInfoActivity) {
            ((SetInfoActivity) activity).showStep(3);
        }
    }

    /**
     * 正在切换动画或者开始隐藏选择器时返回true，选择器不可见时返回false
     */
    public final boolean hidePickerAnimated() {
        //如果正在切换动画，直接忽略
        if (animating) {
            // Reports the event as handled while an animation runs, even though no hide is
            // started.
            return true;
        }

        if (null == pickerHideAnimator) {
            pickerHideAnimator = new CollapseAnimator(agePickerLayout);
            pickerHideAnimator.setHiddenVisibility(View.INVISIBLE);
            pickerHideAnimator.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(BaseViewAnimator animator) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(BaseViewAnimator animator) {
                    // The mask is removed only after the collapse ends, so it keeps catching taps
                    // until the picker is gone.
                    maskView.setVisibility(View.INVISIBLE);
                    animating = false;
                }
            });
        }

        if (agePickerLayout.getVisibility() == View.VISIBLE) {
            spinnerIcon.setImageResource(R.drawable.ic_spinner_down);
            pickerHideAnimator.start();
            return true;
        }

        return false;
    }

    public final boolean hidePickerIfShown() {
        boolean ret = false;
        // Returns true whenever the picker is VISIBLE, even if hidePickerAnimated ignored the call
        // because an animation was running.
        if (agePickerLayout.getVisibility() == View.VISIBLE) {
            hidePickerAnimated();
            ret = true;
        }
        return ret;
    }

    public final void onCancelClick() {
        hidePickerAnimated();
    }

    public final void onConfirmClick() {
        // The picked value becomes the field text: 30 sets "30", the text watcher enables the
        // bottom button, and the picker collapses. Nothing is sent until the bottom button is
        // pressed.
        int age = numberPicker.getValue();

        ageEditText.setText("" + age);
        hidePickerAnimated();
    }
}
