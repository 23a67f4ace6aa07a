/*
 * Lets the user bind a device by the ID they type. newInstance puts the chosen type in the
 * arguments, and createView reads it back, wires the ID field and the bind button, then registers
 * the result observer through initViewModel. Edits keep the button enabled only for a non-blank ID
 * and hide an earlier refusal. A click sends the trimmed ID with the session token and disables
 * the button while progress shows. Whatever the outcome, the observer re-checks the button from
 * the current text, then finishes the activity on code 0 or shows the code otherwise.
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
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.BindDeviceResponse;
import com.dorsaria.miinfm.account.data.DeviceTypeListResponse;

import unnamed.SessionManager;

/**
 * Binding step of BindingDeviceActivity. The user types the device ID printed on the device; the
 * hardware and software versions, which the device itself would report, are sent empty. A bound
 * device makes MuseActivity reload the devices and closes the screen; a refusal is shown and the
 * step stays.
 */
public class BindingDeviceFragment extends FragmentBase implements View.OnClickListener {
    private static final String TAG = "BindingDeviceFragment";

    /**
     * The type picked in ChooseDeviceTypeFragment, or null when binding starts directly.
     */
    public DeviceTypeListResponse.DataBean.TypeDataBean.Type deviceType;

    public EditText deviceIdInput;
    public TextView statusText;
    public View bindButton;

    /**
     * Stores the type under the "deviceType" key, which createView reads back; a null type is
     * allowed and leaves the layout's own title.
     */
    public static BindingDeviceFragment newInstance(DeviceTypeListResponse.DataBean.TypeDataBean.Type deviceType) {
        BindingDeviceFragment fragment = new BindingDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceType", deviceType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void initViewModel() {
        super.initViewModel();

        // Runs once per response the view model delivers. The button is re-evaluated rather than
        // simply enabled, so an ID cleared during the request keeps it disabled.
        Observer<BindDeviceResponse> bindDeviceResultObserver = new Observer<BindDeviceResponse>() {
            @Override
            public void onChanged(BindDeviceResponse response) {
                Log.i(TAG, "bindDeviceResultObserver: " + response);
                showProgress(false);
                updateBindButton();
                // Null: the request failed and the view model has toasted the network error.
                if (response == null) {
                    return;
                }
                if (response.getCode() == 0) {
                    // MuseActivity reloads its devices on resume when this is set.
                    MuseApplication.getInstance().devicesChanged = true;
                    showToast(R.string.bind_device_success);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    // The response code is passed as the format argument; the message stays until
                    // the ID is edited or a new bind starts.
                    statusText.setText(getString(R.string.bind_device_failed, response.getCode()));
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        };
        // Observed before any request, or the view model drops the response.
        viewModel.observeBindDeviceResult().observe(this, bindDeviceResultObserver);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        deviceType = (DeviceTypeListResponse.DataBean.TypeDataBean.Type) getArguments().getSerializable("deviceType");

        contentView = inflater.inflate(R.layout.fm_binding_device, null);

        if (deviceType != null) {
            TextView titleView = contentView.findViewById(R.id.binding_title);
            titleView.setText(deviceType.getName());
        }

        statusText = contentView.findViewById(R.id.binding_status);
        deviceIdInput = contentView.findViewById(R.id.edit_device_id);
        deviceIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-checks the button and hides a refusal from an earlier attempt.
                updateBindButton();
                statusText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        bindButton = contentView.findViewById(R.id.btn_bind_device);
        bindButton.setOnClickListener(this::onClick);
        // With an empty field the button starts disabled.
        updateBindButton();

        // Called only after the views exist, because the observer touches statusText and
        // bindButton.
        initViewModel();
        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_bind_device) {
            bindDevice();
        }
    }

    public final void bindDevice() {
        // The same trim drives updateBindButton, so an ID of spaces only can never be sent by a
        // tap.
        String deviceId = deviceIdInput.getText().toString().trim();
        statusText.setVisibility(View.GONE);
        // Stays disabled until the observer runs, so a second tap cannot send a duplicate request.
        bindButton.setEnabled(false);
        showProgress(true);
        viewModel.bindDevice(SessionManager.getInstance().getToken(), deviceId, "", "");
    }

    public final void updateBindButton() {
        // Example: "  " trims to length 0 and disables the button; " A1 " trims to length 2 and
        // enables it.
        bindButton.setEnabled(deviceIdInput.getText().toString().trim().length() > 0);
    }
}
