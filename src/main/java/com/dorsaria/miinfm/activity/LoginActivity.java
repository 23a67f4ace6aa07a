/*
 * Runs a two-page phone login: the phone page enables its next button only for an eleven-digit
 * number starting with "1", and requesting a code starts a 60-second resend countdown and asks the
 * view model to send an SMS. A successful code response slides in the SMS page, where a full code
 * enables submit and the mobile number and code go to the view model as a LoginRequest. A
 * successful login stores the session and opens either profile setup or the main screen, then
 * finishes. smsPageShown and codeRequested are shared between the animator listeners, the timer,
 * the click handlers and the observers to keep each step from running twice.
 */
package com.dorsaria.miinfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.GetCodeResponse;
import com.dorsaria.miinfm.account.data.LoginRequest;
import com.dorsaria.miinfm.account.data.LoginResponse;
import com.dorsaria.miinfm.ui.CodeInputLayout;

import unnamed.BaseViewAnimator;
import unnamed.AnimationListener;
import unnamed.CollapseAnimator;
import unnamed.ExpandAnimator;
import unnamed.SessionManager;

/**
 * The login activity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    public View phoneInputLayout;
    public EditText phoneInput;
    public View nextPhoneButton;
    public View smsInputLayout;
    public CodeInputLayout codeInputLayout;
    public TextView obtainSmsView;
    public View nextSmsButton;

    public CountDownTimer countDownTimer;

    public ExpandAnimator slideTransition;
    public CollapseAnimator fadeTransition;

    /**
     * True only after the expand animator has finished; any collapse or restarted expand clears
     * it, so the page counts as shown only when fully settled.
     */
    public boolean smsPageShown = false;
    /**
     * Set once a code request has been sent and cleared by the timer's finish or by any code
     * response. While set, requestSmsCode ignores further taps.
     */
    public boolean codeRequested = false;

    /**
     * Opens login as a fresh task, clearing every activity already in it.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        // The old account's screens go with the task, so Back leaves the app.
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(starter);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneInputLayout = findViewById(R.id.layout_input_phone_number);
        phoneInput = phoneInputLayout.findViewById(R.id.login_account);
        // Re-validates the number on each edit, so the phone next button follows the text as it is
        // typed.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextPhoneButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        nextPhoneButton = phoneInputLayout.findViewById(R.id.btn_next_1);
        nextPhoneButton.setOnClickListener(this::onClick);
        updateNextPhoneButton();

        smsInputLayout = findViewById(R.id.layout_input_sms_code);
        smsInputLayout.findViewById(R.id.change_phone_number).setOnClickListener(this::onClick);
        codeInputLayout = smsInputLayout.findViewById(R.id.sms_code_input_layout);
        // The submit button is enabled only by a full code; any later edit disables it again until
        // the input is full once more.
        codeInputLayout.setOnChangedListener(new CodeInputLayout.TextChangeListener() {
            @Override
            public void onInputFull(CharSequence inputText) {
                setNextSmsButtonEnabled(true);
            }

            @Override
            public void onInputChanged(CharSequence inputText, int start, int before, int count) {
                setNextSmsButtonEnabled(false);
            }
        });
        obtainSmsView = smsInputLayout.findViewById(R.id.obtain_sms);
        obtainSmsView.setOnClickListener(this::onClick);
        nextSmsButton = smsInputLayout.findViewById(R.id.btn_next_2);
        nextSmsButton.setOnClickListener(this::onClick);
        // Starts disabled because the code field is empty when the page is first built.
        setNextSmsButtonEnabled(false);

        //countdown timer
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            // Runs once the 60 seconds are over, making the resend link usable again and allowing
            // a new request.
            @Override
            public void onFinish() {
                obtainSmsView.setText(R.string.resend_sms_code);
                obtainSmsView.setEnabled(true);
                codeRequested = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are truncated: 45500 ms left shows 45, and 900 ms left gives 0.
                long second = millisUntilFinished / 1000;
                // A final tick under one second already unlocks resend rather than showing a zero
                // countdown.
                if (second == 0) {
                    obtainSmsView.setText(R.string.resend_sms_code);
                    obtainSmsView.setEnabled(true);
                    codeRequested = false;
                } else {
                    // The resend label with the formatted countdown appended; the link stays
                    // disabled until the count ends.
                    String text = getResources().getString(R.string.resend_sms_code)
                            + getResources().getString(R.string.resend_sms_code_countdown, second);
                    obtainSmsView.setText(text);
                    obtainSmsView.setEnabled(false);
                }
            }
        };

        //transitions
        initTransitions();

        initViewModel();
    }

    /**
     * Both animators act on the SMS layout. Their listeners are the only code that writes
     * smsPageShown, which cancelSmsInput, showSmsPageIfIdle and onBackPressed all read.
     */
    public final void initTransitions() {
        ExpandAnimator expandAnimator = new ExpandAnimator(smsInputLayout);
        expandAnimator.setDuration(2);
        expandAnimator.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(BaseViewAnimator animator) {
                smsPageShown = false;
            }

            @Override
            public void onAnimationEnd(BaseViewAnimator animator) {
                smsPageShown = true;
            }
        });
        slideTransition = expandAnimator;
        CollapseAnimator collapseAnimator = new CollapseAnimator(smsInputLayout);
        collapseAnimator.setDuration(2);
        collapseAnimator.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(BaseViewAnimator animator) {
                smsPageShown = false;
            }

            @Override
            public void onAnimationEnd(BaseViewAnimator animator) {
                smsPageShown = false;
            }
        });
        fadeTransition = collapseAnimator;

    }

    /**
     * Does nothing until the expand has finished, so a tap or Back press during the slide-in is
     * ignored. Otherwise it collapses the page and stops the countdown.
     */
    public final void cancelSmsInput() {
        if (!smsPageShown) {
            return;
        }
        fadeTransition.start();
        countDownTimer.cancel();
    }

    /**
     * Examples: "13800000000" passes, "1380000000" (10 digits) and "23800000000" fail, and an
     * empty field fails.
     */
    public final boolean isPhoneNumberValid() {
        if (phoneInput.getText() == null) {
            return false;
        }
        if (phoneInput.getText().toString().length() == 0) {
            return false;
        }
        if (!(phoneInput.getText().toString().startsWith("1"))) {
            return false;
        }
        return phoneInput.getText().toString().length() == 11;
    }

    /**
     * Order matters: the timer starts and the request goes out before codeRequested is set, and an
     * invalid number shows a toast without starting anything.
     */
    public final void requestSmsCode() {
        if (codeRequested) {
            return;
        }
        if (!isPhoneNumberValid()) {
            Toast.makeText(this,
                    getString(R.string.error_invalid_account),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        countDownTimer.start();
        viewModel.requestPhoneCode(phoneInput.getText().toString());
        codeRequested = true;
    }

    /**
     * Re-checks the phone number because the SMS page can be reached and submitted after the
     * number field has changed.
     */
    public final void submitLogin() {
        if (!isPhoneNumberValid()) {
            return;
        }

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setMobile(phoneInput.getText().toString());
        loginRequest.setCode(codeInputLayout.getText().toString());
        viewModel.login(loginRequest);
    }

    @Override
    public void initViewModel() {
        super.initViewModel();
        // Any non-zero code or null response counts as failure: the countdown is stopped, the
        // resend link is reset at once, and an error toast shows the code, e.g. error text
        // followed by "1001", or nothing appended when the response is null.
        Observer<GetCodeResponse> phoneCodeResponseObserver = codeResponse -> {
            Log.i(TAG, "phoneCodeResponseObserver: " + codeResponse);

            boolean success = false;
            if (codeResponse != null) {
                Log.i(TAG, "onChanged code = " + codeResponse.getCode() + "; msg = " + codeResponse.getMsg());
                if (codeResponse.getCode() == 0) {
                    success = true;
                    Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.validation_code_sent, Toast.LENGTH_SHORT).show();
                    // Only the first successful response slides the page in; later ones arrive
                    // while it is shown and do nothing.
                    showSmsPageIfIdle();
                }
            }

            if (!success) {
                countDownTimer.cancel();
                obtainSmsView.setText(R.string.resend_sms_code);
                obtainSmsView.setEnabled(true);

                String codeTxt = codeResponse != null ? codeResponse.getCode() + "" : "";
                String errTxt = getResources().getString(R.string.error) + codeTxt;
                showToast(errTxt);

            }
            // Cleared after every response, successful or not.
            codeRequested = false;
        };
        viewModel.observeCodeResult().observe(this, phoneCodeResponseObserver);

        // Only code 0 with data logs in. Code 0 without data does nothing, a non-zero code shows
        // the incorrect-code toast, and a null response is ignored.
        Observer<LoginResponse> loginObserver = loginResponse -> {
            Log.i(TAG, "loginResponseObserver: " + loginResponse);

            if (loginResponse != null) {
                if (loginResponse.getCode() == 0) {
                    // fetch login info, direct to new activity: set user info
                    if (loginResponse.getData() != null) {
                        // A different number than the stored one clears the old session before the
                        // new phone, token and expiry are saved.
                        String phone = SessionManager.getInstance().getPhone();
                        if (!phoneInput.getText().toString().equals(phone)) {
                            SessionManager.getInstance().clear();
                        }
                        SessionManager.getInstance().saveSession(phoneInput.getText().toString(),
                                loginResponse.getData().getAccessToken(),
                                loginResponse.getData().getExpiredAt());
                        Log.i(TAG, "LoginActivity onChanged response.getData(): " + loginResponse.getData().toString());

                        // New users go to profile setup and others to the main screen; either way
                        // login finishes so Back cannot return to it.
                        if (loginResponse.getData().getNewUser()) {
                            SetInfoActivity.start(LoginActivity.this);
                        } else {
                            MuseActivity.launch(LoginActivity.this);
                        }
                        finish();
                    }
                } else {
                    Toast.makeText(LoginActivity.this.getApplicationContext(),
                            R.string.error_incorrect_validation,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        viewModel.observeLoginResult().observe(this, loginObserver);
    }

    //-----------------------------------------------------------------------------------------------
    public final void showSmsPageIfIdle() {
        if (!smsPageShown) {
            slideTransition.start();
        }
    }

    @Override
    public void onBackPressed() {
        // While the SMS layout is visible, Back never leaves the activity; it closes the SMS page,
        // and during an animation it is consumed without effect.
        if (smsInputLayout.getVisibility() == View.VISIBLE) {
            cancelSmsInput();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // One handler serves four views; the two next buttons delegate to requestSmsCode and
        // submitLogin, and the resend link calls requestSmsCode directly.
        int id = v.getId();
        switch (id) {
            case R.id.change_phone_number:
                // change phone number
                cancelSmsInput();
                break;
            case R.id.btn_next_1:
                onNextPhoneClicked();
                break;
            case R.id.btn_next_2:
                onNextSmsClicked();
                break;
            case R.id.obtain_sms:
                requestSmsCode();
                break;
            default:
                break;
        }
    }

    public final void onNextPhoneClicked() {
        requestSmsCode();
    }

    public final void onNextSmsClicked() {
        submitLogin();
    }

    public final void updateNextPhoneButton() {
        if (isPhoneNumberValid()) {
            nextPhoneButton.setEnabled(true);
        } else {
            nextPhoneButton.setEnabled(false);
        }
    }

    public final void setNextSmsButtonEnabled(boolean enable) {
        nextSmsButton.setEnabled(enable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks cannot touch views after the activity is gone.
        countDownTimer.cancel();
    }

}
