/*
 * Lists a device's play history one page at a time, with a date header before each run of records
 * that share a formatted date. requestRecords stores the page and date filter it asks the view
 * model for. The observer accepts only a response whose page number matches that stored page. It
 * promotes the page and date into loadedPage and currentDate, then hands the records to
 * updateRecords, which rebuilds or extends the mixed items list. Pulling the refresh view asks for
 * the next page, and scrolling, pulling and a new blur bitmap repaint blurred backgrounds on the
 * visible record rows.
 */
package com.dorsaria.miinfm.fragments;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.GetPlayHistoryResponse;
import com.dorsaria.miinfm.activity.MuseActivity;
import com.dorsaria.miinfm.animators.FadeInAnimator;
import com.dorsaria.miinfm.data.Record;
import com.dorsaria.miinfm.refreshui.RefreshView;
import com.dorsaria.miinfm.ui.LinearItemDecoration;
import com.dorsaria.miinfm.ui.MuseRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.NetworkUtils;
import unnamed.SessionManager;

public class FragmentMuseRecord extends FragmentBase implements View.OnClickListener, RefreshView.RefreshListener {
    public long deviceId;
    /**
     * A mixed list: a String entry is a date header and a Record entry is a row. getItemViewType
     * and onBindViewHolder rely on exactly these two types.
     */
    public ArrayList<Object> items = new ArrayList<>();
    public RecordAdapter adapter;

    /**
     * These two Time objects are passed into every formatTime call, for both dates and times.
     */
    public Time timeToday = new Time();
    public Time timeScratch = new Time();

    public RefreshView refreshView;
    public MuseRecyclerView recordList;
    public ImageView dateSpinner;

    /**
     * The date filter of the last accepted response; an empty string means no filter.
     */
    public String currentDate = "";
    /**
     * The page of the last accepted response, or -1 before any; onRefresh asks for loadedPage + 1.
     */
    public int loadedPage = -1;
    /**
     * The page awaiting a response, or -1 when none is pending. A response carrying any other page
     * number is ignored.
     */
    public int requestPage = -1;
    /**
     * Set once records have been shown through an attached adapter. When the view is created
     * again, a true value skips the initial page-0 request.
     */
    public boolean loaded = false;
    public String requestDate = "";

    public static FragmentMuseRecord newInstance(long deviceId) {
        FragmentMuseRecord fragment = new FragmentMuseRecord();
        Bundle args = new Bundle();
        args.putLong("deviceId", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the pending page and date before the call so the observer can match the response. A
     * newer call overwrites them, so only the latest request's response is accepted.
     */
    public final void requestRecords(int page, String date) {
        this.requestPage = page;
        this.requestDate = date;

        viewModel.getPlayHistory(SessionManager.getInstance().getToken(), deviceId, page, date);
    }

    public void filterByDate (String date) {
        // Picking the date already shown does nothing; any other date restarts the list at page 0
        // with that filter.
        if (date.equals(currentDate)) {
            return;
        }

        requestRecords(0, date);
    }

    public final void openDateSpinner() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MuseActivity) {
            ((MuseActivity) activity).showDatePicker(dateSpinner);
        }
    }

    /**
     * Page 0 replaces the list and a higher page appends to it. When appending, a record whose
     * date string equals the last header already in items joins that run without a new header.
     */
    public final void updateRecords(List<GetPlayHistoryResponse.DataBean.Content> records, int page) {
        String lastDate = "";
        if (page > 0) {
            // Appending a page: continue after the last date header already shown
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i) instanceof String) {
                    lastDate = (String) (items.get(i));
                    break;
                }
            }
        } else {
            // Because lastDate stays empty on page 0, the first record always gets a header.
            items.clear();
        }

        for (int i = 0; i < records.size(); i++) {
            Log.i("FragmentMuseRecord", "updatetime: " + records.get(i).getUpdatetime());
            // The 1000l literal keeps the multiplication in long arithmetic.
            Log.i("FragmentMuseRecord", "updatetime*1000: " + records.get(i).getUpdatetime() * 1000l);
            // The same timestamp is formatted twice with different flags. The first string keys
            // the date headers and the second is shown on the row.
            String recordDate = CommonUtils.formatTime(timeToday, timeScratch, MuseApplication.appContext, records.get(i).getUpdatetime() * 1000l, true, false);
            String recordTime = CommonUtils.formatTime(timeToday, timeScratch, MuseApplication.appContext, records.get(i).getUpdatetime() * 1000l, false, true);

            // Insert a date header whenever the date changes
            if (!lastDate.equals(recordDate)) {
                items.add(recordDate);
                lastDate = recordDate;
            }

            Record record = new Record();
            record.cover = records.get(i).getTag();
            record.title = records.get(i).getTitle();
            record.time = recordTime;

            items.add(record);
        }

        // The whole list is redrawn because items may have been cleared as well as appended.
        if (recordList.getAdapter() != null) {
            recordList.getAdapter().notifyDataSetChanged();

            if (page > 0) {
                // After an append, the list scrolls 500 ms later so it moves onto the newly added
                // rows.
                handler.postDelayed(scrollRunnable, 500);
            }
            loaded = true;
        }
    }

    public Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (recordList != null) {
                // Scrolls down by one record_item_min_height over 700 ms.
                recordList.smoothScrollBy(0, MuseApplication.appContext.getResources().getDimensionPixelSize(R.dimen.record_item_min_height), null, 700);
            }
        }
    };

    public void applyVisibleBackgrounds() {
        if (recordList != null && adapter != null && blurBitmap != null && blurBitmap.get() != null) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recordList.getLayoutManager());
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            // Either position is -1 when no item is laid out, so there is nothing to paint.
            if (first == -1 || last == -1) {
                return;
            }
            // Paints one row past the last visible row when such a row exists. For example, with
            // 10 items and rows 3 to 6 visible, rows 3 to 7 are painted.
            if (last < adapter.getItemCount() - 1) {
                last++;
            }
            for (int i = first; i <= last; i++) {
                // Only record rows, type 1, get the blurred background; date headers are left as
                // they are.
                if (adapter == null || adapter.getItemViewType(i) != 0) {
                    View itemView = layoutManager.findViewByPosition(i);
                    CommonUtils.setBlurBackground(itemView, blurBitmap.get(), MuseApplication.appContext.getResources().getDrawable(R.drawable.bg_record_no_radius));
                }
            }
        }
    }

    @Override
    public void onPull(float distance) {
        applyVisibleBackgrounds();
    }

    @Override
    public void onRefresh(final boolean firstTime) {
        // Without a network the refresh indicator stops at once and nothing is requested.
        if (!NetworkUtils.isNetworkAvailable(MuseApplication.appContext)) {
            if (refreshView != null) {
                refreshView.finishRefresh();
            }
            return;
        }
        // A pull asks for the page after the last accepted one under the current filter; firstTime
        // reloads page 0 with no filter. For example, loadedPage 2 with date X requests page 3
        // with X.
        int page = loadedPage + 1;
        String date = this.currentDate;
        if (firstTime) {
            page = 0;
            date = "";
        }
        requestRecords(page, date);
    }

    @Override
    public void setBlurBitmap(Bitmap bitmap) {
        // The bitmap is held weakly, and the visible rows are repainted with it at once.
        blurBitmap = new WeakReference<>(bitmap);
        applyVisibleBackgrounds();
    }

    @Override
    public void initViewModel() {
        super.initViewModel();
        Observer<GetPlayHistoryResponse> observer = new Observer<GetPlayHistoryResponse>() {
            @Override
            public void onChanged(GetPlayHistoryResponse response) {
                //收到
                // Only accept the response for the page that was last requested
                if (response != null && response.getData() != null && response.getData().getPageable().getPageNumber() == requestPage) {
                    // The pending request becomes the loaded state before it is cleared.
                    // updateRecords then uses loadedPage to choose between replacing and
                    // appending.
                    loadedPage = requestPage;
                    currentDate = requestDate;

                    // An accepted empty date means the list is unfiltered, and the activity is
                    // told through onDateFilterCleared.
                    if (currentDate.equals("") && getActivity() != null && (getActivity() instanceof MuseActivity)) {
                        ((MuseActivity) getActivity()).onDateFilterCleared();
                    }

                    requestPage = -1;
                    requestDate = "";

                    updateRecords(response.getData().getContent(), loadedPage);
                }

                // The refresh indicator stops on every response, whether or not it was accepted.
                if (refreshView != null) {
                    refreshView.finishRefresh();
                }
            }
        };
        viewModel.observePlayHistoryResult().observe(getViewLifecycleOwner(), observer);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.deviceId = getArguments().getLong("deviceId");
        Log.i("FragmentMuseRecord", "mDeviceId: " + deviceId);

        // When the view is created again, the existing contentView and its list are reused. The
        // observer is registered again for the new view lifecycle, and page 0 is requested only if
        // nothing has been shown yet.
        if (contentView != null) {
            initViewModel();
            if (!loaded) {
                requestRecords(0, "");
            }
            return contentView;
        }
        contentView = inflater.inflate(R.layout.fm_muse_record, null);

        contentView.findViewById(R.id.spinner_layout).setOnClickListener(this::onClick);
        dateSpinner = contentView.findViewById(R.id.date_spinner);
        Drawable spinnerIcon = getResources().getDrawable(R.drawable.ic_spinner_down_white);
        spinnerIcon.setTint(getResources().getColor(android.R.color.white));
        dateSpinner.setImageDrawable(spinnerIcon);

        refreshView = contentView.findViewById(R.id.refresh_view);
        refreshView.setOnRefreshListener(this);

        recordList = contentView.findViewById(R.id.muse_record_list);
        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                applyVisibleBackgrounds();
            }
        });

        recordList.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new RecordAdapter();
        // 12 dp is converted to pixels and used as the spacing of the vertical divider.
        final int spacing = CommonUtils.dpToPx(getContext(), 12);
        LinearItemDecoration divider = new LinearItemDecoration(getContext(), LinearLayoutManager.VERTICAL, spacing, true, adapter);
        recordList.addItemDecoration(divider);
        recordList.setItemAnimator(new FadeInAnimator());
        recordList.setAdapter(adapter);
        initViewModel();
        requestRecords(0, "");
        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.spinner_layout) {
            openDateSpinner();
        }
    }

    public class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                holder.dateView.setText((String) (items.get(position)));
            } else {
                Glide.with(MuseApplication.appContext).load(((Record)(items.get(position))).cover).into(holder.icon);
                holder.nameView.setText(((Record)(items.get(position))).title);
                holder.timeView.setText(((Record)(items.get(position))).time);
            }
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the date header layout, and any other type inflates the record row
            // layout.
            View itemView = LayoutInflater.from(parent.getContext()).inflate((viewType == 0) ? R.layout.item_record_date : R.layout.item_record, parent, false);
            itemView.setClipToOutline(true);
            itemView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Both header and record items are clipped with the device_item_bg_radius
                    // corner radius.
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), getResources().getDimensionPixelSize(R.dimen.device_item_bg_radius));
                }
            });
            return new RecordViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        // 0 for date headers, 1 for records
        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof String) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView timeView;
        public TextView dateView;

        /**
         * All four views are looked up for both layouts. onBindViewHolder uses only dateView for
         * headers and the other three for records.
         */
        public RecordViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.record_icon);
            nameView = itemView.findViewById(R.id.record_name);
            timeView = itemView.findViewById(R.id.record_time);
            dateView = itemView.findViewById(R.id.record_date);
        }
    }
}
