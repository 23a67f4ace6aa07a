/*
 * Shows an about screen with three rows: privacy policy, user agreement and account
 * unregistration. The rows are listed in a RecyclerView built from itemIds and itemMap. Tapping a
 * row's arrow dispatches on the row's item id: the first two open WebViewActivity with a link
 * string, and the third shows a confirmation dialog. Confirming shows progress and calls
 * viewModel.unregister with the session token. The observer set up in initViewModel then handles
 * the result: on code 0 it clears the session, opens login and finishes this screen; otherwise it
 * shows a failure toast.
 */
package com.dorsaria.miinfm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.UnregisterResponse;
import com.dorsaria.miinfm.ui.LinearItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.SessionManager;

public class AboutMiinActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutMiinActivity";

    public RecyclerView settingsList;

    public SettingsAdapter adapter;

    public AlertDialog dialog;

    /**
     * Holds the string resource shown as a row's title.
     */
    public static class SettingItem {
        public int titleRes;

        public SettingItem(int iconRes, int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * Maps each item id to its row; the ids here must match those in itemIds and the cases in
     * SettingViewHolder.onClick, where id 2 is the unregister row.
     */
    public HashMap<Integer, SettingItem> itemMap = new HashMap<Integer, SettingItem>(){{
        put(0, new SettingItem(-1, R.string.miin_privacy_policy));
        put(1, new SettingItem(-1, R.string.miin_user_agreement));
        put(2, new SettingItem(-1, R.string.my_info_item_unregister));
    }};

    /**
     * Gives the row order: position p shows itemMap's entry for itemIds.get(p), and getItemCount
     * returns this list's size, so an id removed here is no longer shown.
     */
    public ArrayList<Integer> itemIds = new ArrayList<Integer>(){{
        add(0);
        add(1);
        add(2);
    }};

    public static void start(Context context) {
        // A null context is silently ignored instead of throwing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AboutMiinActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initViewModel() {
        super.initViewModel();

        Observer<UnregisterResponse> unregisterResponseObserver = new Observer<UnregisterResponse>() {
            @Override
            public void onChanged(UnregisterResponse unregisterResponse) {
                Log.i(TAG, "unregisterResponseObserver: " + unregisterResponse);
                // A null response skips both toasts but still reaches showProgress(false) below.
                if (unregisterResponse != null) {
                    if (unregisterResponse.getCode() == 0) {
                        Toast.makeText(getApplication(), R.string.toast_unregister_ok, Toast.LENGTH_SHORT).show();
                        // The session is cleared before LoginActivity starts, and finish() stops
                        // back navigation from returning to this screen.
                        SessionManager.getInstance().clear();
                        LoginActivity.start(AboutMiinActivity.this);
                        finish();
                    } else {
                        Toast.makeText(getApplication(), R.string.toast_unregister_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs for success, failure and null alike, undoing the showProgress(true) set by
                // the confirm button.
                showProgress(false);
            }
        };

        viewModel.observeUnregisterResult().observe(this, unregisterResponseObserver);
    }

    public final void openPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.miin_privacy_policy_link));
        startActivity(intent);
    }

    public final void openUserAgreement() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.miin_user_agreement_link));
        startActivity(intent);
    }

    public final void promptUnregister() {
        showUnregisterDialog();
    }

    public final void showUnregisterDialog() {
        // Dismisses any dialog still showing, because the field is about to be replaced by a new
        // dialog built on each call.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_unregister, null);

        // Both listeners read the dialog field, which is assigned below before show(), so a tap
        // dismisses this same dialog.
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialogView.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Progress stays visible until the unregister observer runs and hides it.
                showProgress(true);
                // The result comes back through observeUnregisterResult, observed in
                // initViewModel.
                viewModel.unregister(SessionManager.getInstance().getToken());
            }
        });

        dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_miinfm);

        // The back button goes through onClick, which acts only on the btn_back id.
        findViewById(R.id.btn_back).setOnClickListener(this::onClick);

        settingsList = findViewById(R.id.settings_list);
        settingsList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new SettingsAdapter();
        Drawable drawable = getResources().getDrawable(R.drawable.list_divider_inset);
        LinearItemDecoration itemDecoration = new LinearItemDecoration(this, LinearLayoutManager.VERTICAL, drawable, false, adapter);
        settingsList.addItemDecoration(itemDecoration);
        settingsList.setAdapter(adapter);

        initViewModel();
    }

    public class SettingsAdapter extends RecyclerView.Adapter<SettingViewHolder> {

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SettingViewHolder holder = new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_info, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            // For a position outside 0 to getItemCount() - 1, the holder keeps whatever it showed
            // before.
            if (!isValidPosition(position)) {
                return;
            }

            holder.titleView.setText(itemMap.get(itemIds.get(position)).titleRes);

            // The value column is shown but left empty, since none of these rows has a value.
            holder.valueView.setVisibility(View.VISIBLE);
            holder.valueView.setText("");
        }

        @Override
        public int getItemCount() {
            return itemIds.size();
        }

        public final boolean isValidPosition(int position) {
            return position >= 0 && position < getItemCount();
        }
    }


    public class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;

        public TextView valueView;

        public ImageView arrowView;

        public SettingViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.item_name);
            valueView = itemView.findViewById(R.id.item_value);
            arrowView = itemView.findViewById(R.id.btn_go);
            // Only the arrow view gets a click listener, not the whole row.
            arrowView.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes itemIds: with ids 0, 1 and 2 at positions 0 to 2,
            // tapping position 2 gives id 2, which calls promptUnregister. An id with no case does
            // nothing.
            int layoutPosition = getLayoutPosition();
            int itemId = itemIds.get(layoutPosition);
            switch (itemId) {
                case 0:
                    openPrivacyPolicy();
                    break;
                case 1:
                    openUserAgreement();
                    break;
                case 2:
                    promptUnregister();
                    break;
            }
        }
    }
}
