/*
 * Collects a nickname and uploads it. A TextWatcher keeps the confirm button enabled only while
 * the field holds text. Pressing the button shows progress and sends the text through
 * viewModel.uploadUserInfo. On a response with code 0, the observer registered in initViewModel
 * stores it in MuseApplication and SessionManager and asks SetInfoActivity to show step 2.
 * Progress is hidden after every delivery, whether it succeeded or not.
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

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.activity.SetInfoActivity;

import unnamed.SessionManager;

public class SetNicknameFragment extends FragmentBase implements View.OnClickListener {

    public EditText nicknameInput;
    public View confirmButton;

    @Override
    public void initViewModel() {
        super.initViewModel();
        Observer<UserInfoResponse> uploadUserNicknameResponseObserver = new Observer<UserInfoResponse>() {
            @Override
            public void onChanged(UserInfoResponse response) {
                Log.i("SetNicknameFragment", "uploadUserNicknameResponseObserver: " + response);
                if (response != null){
                    // Only code 0 counts as success; other codes keep the user here with nothing
                    // saved.
                    if (response.getCode() == 0) {
                        MuseApplication.getInstance().userInfo = response;
                        UserInfoResponse.DataBean data = response.getData();
                        SessionManager.getInstance().saveUserInfo(data.getAge(), data.getGender(), data.getNickname(), data.getPhone());
                        proceedToNextStep();
                    }
                }
                // Hides progress even on a null or failed response, so the button can be pressed
                // again.
                showProgress(false);
            }
        };
        viewModel.observeUserInfoResult().observe(this, uploadUserNicknameResponseObserver);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fm_set_nickname, null);
        nicknameInput = contentView.findViewById(R.id.edit_nickname);
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, deletions included, so clearing the field disables the
                // button again.
                updateConfirmButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmButton = contentView.findViewById(R.id.bottom_btn);
        confirmButton.setOnClickListener(this::onClick);
        // The observer is attached each time the view is created, after the field and button
        // exist.
        initViewModel();
        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_btn:
                submitNickname();
                break;
        }
    }

    public final void proceedToNextStep() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (activity instanceof SetInfoActivity){
            SetInfoActivity setInfoActivity = (SetInfoActivity) activity;
            // Step 2 follows the nickname. A detached fragment or a host other than
            // SetInfoActivity stays put.
            setInfoActivity.showStep(2);
        }
    }

    public final void submitNickname() {
        showProgress(true);
        // The text is sent exactly as typed, with no trimming. It goes in the fourth argument,
        // while -1 and empty strings fill the others.
        viewModel.uploadUserInfo(SessionManager.getInstance().getToken(), -1, -1, nicknameInput.getText().toString(), "");
    }

    public final void updateConfirmButton() {
        // Any non-empty text, even a single character, enables the button.
        confirmButton.setEnabled(nicknameInput.getText().length() > 0);
    }
}
