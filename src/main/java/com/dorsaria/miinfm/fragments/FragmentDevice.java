/*
 * Shows one device's usage summary on a pager page. newInstance stores the page index and device
 * id as arguments and pairs the page with its own record list fragment. createView lets the parent
 * build the card, then reveals the menu, registers the device-info observer and requests device
 * info with the session token. Each result is written into the card by bindDeviceInfo, with a
 * singular or plural unit beside each count. Tapping the device icon asks the hosting MuseActivity
 * to show this page's serial number.
 */
package com.dorsaria.miinfm.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.DeviceInfoResponse;
import com.dorsaria.miinfm.activity.MuseActivity;

import unnamed.SessionManager;

public class FragmentDevice extends FragmentDeviceDefault {
    /**
     * Set only by newInstance; an instance built through the no-argument constructor keeps null
     * here.
     */
    public FragmentMuseRecord museRecordFragment;

    /**
     * Arguments use the same keys that FragmentDeviceDefault.createView reads back into pageIndex
     * and deviceId, so the two must stay in step.
     */
    public static FragmentDevice newInstance (int pageIndex, long deviceId) {
        FragmentDevice fragment = new FragmentDevice();
        Bundle args = new Bundle();
        args.putInt("pageIndex", pageIndex);
        args.putLong("deviceId", deviceId);
        fragment.setArguments(args);
        // Each device page keeps its own record fragment, which getMuseRecordFragment returns.
        fragment.museRecordFragment = FragmentMuseRecord.newInstance(deviceId);
        Log.i("FragmentDevice", "mFragmentMuseRecord: " + fragment.museRecordFragment);
        return fragment;
    }

    @Override
    public void initViewModel(){
        super.initViewModel();
        Observer<DeviceInfoResponse> observer = new Observer<DeviceInfoResponse>() {
            @Override
            public void onChanged(DeviceInfoResponse response) {
                //收到
                if (response != null && response.getData() != null) {
                    bindDeviceInfo(response.getData());
                }
            }
        };
        // The observer is bound to the view lifecycle, so this must run after the view exists.
        // createView calls it before issuing the request, so the observer is already in place when
        // the result arrives.
        viewModel.observeDeviceInfoResult().observe(getViewLifecycleOwner(), observer);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The parent inflates contentView and fills pageIndex and deviceId from the arguments, so
        // it must run before the lines below use them.
        super.createView(inflater, container, savedInstanceState);
        // The parent leaves the menu invisible; a real device page shows it.
        contentView.findViewById(R.id.device_menu).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.device_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage();
            }
        });
        initViewModel();
        // deviceId is the value the parent just read from the arguments, or 0 if the key was
        // absent.
        viewModel.getDeviceInfo(SessionManager.getInstance().getToken(), deviceId);
        return contentView;
    }

    @Override
    public FragmentMuseRecord getMuseRecordFragment() {
        Log.i("FragmentDevice", "getFragmentMuseRecord, return: " + museRecordFragment);
        return museRecordFragment;
    }

    public final void openPage() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MuseActivity) {
            ((MuseActivity)activity).showDeviceSn(pageIndex);
        }
    }

    public final void bindDeviceInfo(DeviceInfoResponse.DataBean data) {
        // Results that arrive while no view has been created are dropped.
        if (contentView == null) {
            return;
        }

        int todayMinutes = data.getTodayDuration();

        TextView todayMinutesView = contentView.findViewById(R.id.today_minutes);
        TextView todayMinutesUnitView = contentView.findViewById(R.id.today_minutes_unit);
        todayMinutesView.setText("" + todayMinutes);
        // Counts of 0 or 1 take the singular string. For example, 1 gives unit_minute and 2 gives
        // unit_minutes; the same rule applies to days and total minutes below.
        if (todayMinutes > 1) {
            todayMinutesUnitView.setText(R.string.unit_minutes);
        } else {
            todayMinutesUnitView.setText(R.string.unit_minute);
        }

        int totalDays = data.getDays();
        TextView totalDaysView = contentView.findViewById(R.id.total_days_value);
        TextView totalDaysUnitView = contentView.findViewById(R.id.total_days_unit);
        totalDaysView.setText("" + totalDays);
        if (totalDays > 1) {
            totalDaysUnitView.setText(R.string.unit_days);
        } else {
            totalDaysUnitView.setText(R.string.unit_day);
        }

        int totalMinutes = data.getTotalDuration();
        TextView totalMinutesView = contentView.findViewById(R.id.total_time_value);
        TextView totalMinutesUnitView = contentView.findViewById(R.id.total_time_unit);
        totalMinutesView.setText("" + totalMinutes);
        if (totalMinutes > 1) {
            totalMinutesUnitView.setText(R.string.unit_minutes);
        } else {
            totalMinutesUnitView.setText(R.string.unit_minute);
        }

        int albums = data.getAlbumCount();
        TextView albumsView = contentView.findViewById(R.id.themes_value);
        TextView albumsUnitView = contentView.findViewById(R.id.themes_unit);
        albumsView.setText("" + albums);
        // The album count always uses the single unit string, whatever the number.
        albumsUnitView.setText(R.string.unit);
    }
}
