/*
 * Lets the user pick one of three options in a single-row grid and uploads the chosen position as
 * the gender value. Tapping a cell in GenderViewHolder stores its position in selectedIndex. It
 * then rebinds every cell through GenderAdapter, so only that cell shows the checkmark and
 * background, and it enables the bottom button. Pressing the button calls submitGender, which
 * shows progress and sends the position through viewModel.uploadUserInfo. On success, the observer
 * set up in initViewModel stores the response in MuseApplication and SessionManager and asks
 * SetInfoActivity to show step 4.
 */
package com.dorsaria.miinfm.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.activity.SetInfoActivity;
import com.dorsaria.miinfm.animators.FadeInAnimator;
import com.dorsaria.miinfm.ui.GridItemDecoration;
import com.dorsaria.miinfm.ui.MuseGridLayoutManager;
import com.dorsaria.miinfm.ui.MuseRecyclerView;

import java.util.ArrayList;

import unnamed.CommonUtils;
import unnamed.SessionManager;

public class SetGenderFragment extends FragmentBase implements View.OnClickListener {
    public MuseRecyclerView genderGrid;
    /**
     * Position in genderOptions of the chosen option, or -1 before any tap. The position itself is
     * the uploaded value, so the list order below fixes which number each option sends.
     */
    public int selectedIndex = -1;
    public GenderAdapter adapter;
    public View bottomButton;
    /**
     * Order matters: indexes 0, 1 and 2 are the values submitGender sends. The list size also sets
     * the grid's column count and the divisor in the spacing sum in createView.
     */
    public ArrayList<GenderOption> genderOptions = new ArrayList<GenderOption>() {{
        add(new GenderOption(R.string.gender_male, R.drawable.ic_male));
        add(new GenderOption(R.string.gender_female, R.drawable.ic_female));
        add(new GenderOption(R.string.gender_none, R.drawable.ic_none));
    }};

    public final void updateConfirmButton() {
        // Enabled only once some position is chosen. This runs only from cell taps, not at
        // creation, so the initial state comes from the layout.
        bottomButton.setEnabled(selectedIndex != -1);
    }

    @Override
    public void initViewModel() {
        super.initViewModel();
        Observer<UserInfoResponse> uploadUserGenderResponseObserver = new Observer<UserInfoResponse>() {
            @Override
            public void onChanged(UserInfoResponse response) {
                Log.i("SetGenderFragment", "uploadUserGenderResponseObserver: " + response);
                // A null response skips the success branch but still falls through to hide the
                // progress indicator.
                if (response != null){
                    // Any code other than 0 leaves the user on this screen with nothing stored.
                    if (response.getCode() == 0){
                        MuseApplication.getInstance().userInfo = response;
                        UserInfoResponse.DataBean data = response.getData();
                        SessionManager.getInstance().saveUserInfo(data.getAge(), data.getGender(), data.getNickname(), data.getPhone());
                        proceedToNextStep();
                    }
                }
                // Runs on every delivery, success or not, to end the progress that submitGender
                // started.
                showProgress(false);
            }
        };
        viewModel.observeUserInfoResult().observe(this, uploadUserGenderResponseObserver);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fm_set_gender, null);
        genderGrid = contentView.findViewById(R.id.gender_grid);
        // The span count equals the option count, so all three options sit in one row.
        genderGrid.setLayoutManager(new MuseGridLayoutManager(MuseApplication.appContext, genderOptions.size()));
        adapter = new GenderAdapter();
        // Free width per column after the icon: screen width minus horizontal padding, split
        // evenly with integer division, minus the icon size. For example, a 1080 px screen with 40
        // px padding on each side gives 1000 / 3 = 333, and a 240 px icon leaves 93 px, which is
        // handed to the grid decoration.
        int w = (CommonUtils.getScreenWidth(getContext()) - genderGrid.getPaddingLeft() - genderGrid.getPaddingRight()) / genderOptions.size() - getResources().getDimensionPixelSize(R.dimen.gender_icon_size);
        GridItemDecoration itemDecoration = new GridItemDecoration(getContext(), genderOptions.size(), w, 0, false, adapter);
        genderGrid.addItemDecoration(itemDecoration);
        genderGrid.setItemAnimator(new FadeInAnimator());
        genderGrid.setAdapter(adapter);
        bottomButton = contentView.findViewById(R.id.bottom_btn);
        bottomButton.setOnClickListener(this::onClick);
        // The result observer is attached here, after the grid and button exist, each time the
        // view is created.
        initViewModel();
        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_btn:
                submitGender();
                break;
        }
    }

    public final void proceedToNextStep() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (activity instanceof SetInfoActivity) {
            SetInfoActivity setInfoActivity = (SetInfoActivity) activity;
            // Gender is followed by step 4, while the nickname screen moves to step 2. A detached
            // fragment or a host other than SetInfoActivity stays on this screen.
            setInfoActivity.showStep(4);
        }
    }

    public final void submitGender() {
        // Without a selection, nothing is sent and no progress is shown.
        if (selectedIndex != -1){
            showProgress(true);
            // The position goes in the third argument, with -1 and empty strings in the others.
            // The nickname screen instead puts its text in the fourth.
            viewModel.uploadUserInfo(SessionManager.getInstance().getToken(), -1, selectedIndex, "", "");
        }
    }

    public class GenderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View itemRoot;
        public TextView nameText;
        public ImageView iconView;
        public ImageView checkmarkView;
        public View iconGroup;

        public GenderViewHolder(View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            this.nameText = itemView.findViewById(R.id.item_name);
            this.iconView = itemView.findViewById(R.id.item_icon);
            this.checkmarkView = itemView.findViewById(R.id.item_checkmark);
            this.iconGroup = itemView.findViewById(R.id.icon_group);
            itemRoot.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View v) {
            // The layout position is the cell's place on screen, and it is checked against the
            // list before use.
            int position = getLayoutPosition();
            if (adapter != null && adapter.isValidPosition(position)) {
                // Tapping the already selected cell changes nothing.
                if (selectedIndex != position) {
                    selectedIndex = position;
                    // Every cell is rebound, not just the two that changed, so the previously
                    // checked cell loses its checkmark and background.
                    adapter.notifyDataSetChanged();
                    updateConfirmButton();
                }
            }
        }
    }

    public class GenderAdapter extends RecyclerView.Adapter<GenderViewHolder> {

        @Override
        public GenderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gender_grid, parent, false);
            return new GenderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GenderViewHolder holder, int position) {
            // An out-of-range position leaves the holder showing whatever it held before.
            if (isValidPosition(position)) {
                holder.iconView.setImageResource(genderOptions.get(position).iconRes);
                holder.nameText.setText(genderOptions.get(position).labelRes);
                // INVISIBLE keeps the checkmark's space in the layout while it is hidden.
                holder.checkmarkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
                holder.iconGroup.setBackgroundResource(selectedIndex == position ? R.drawable.bg_gender : android.R.color.transparent);
            }
        }

        @Override
        public int getItemCount() {
            return genderOptions == null ? 0 : genderOptions.size();
        }

        /**
         * True for 0 up to size minus 1. With three options, both 3 and -1 fail.
         */
        public final boolean isValidPosition(int position) {
            if (genderOptions == null) {
                return false;
            } else if (position < 0) {
                return false;
            } else {
                return position < genderOptions.size();
            }
        }
    }

    /**
     * Pairs a label string resource with an icon drawable resource for one grid cell.
     */
    public class GenderOption {
        public int labelRes;
        public int iconRes;

        public GenderOption(int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }
}
