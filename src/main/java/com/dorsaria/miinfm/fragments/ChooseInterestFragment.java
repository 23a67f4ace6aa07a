/*
 * Lets the user pick interest tags from a two-column grid and upload them. On its first pre-draw,
 * createView snapshots the just_bg view and blurs it, and that bitmap becomes the background of
 * the visible tiles, with a selected or unselected mask. It then calls initViewModel and asks the
 * view model for the default tags. The result observer replaces tags and clears the selection,
 * taps toggle positions in selectedPositions, and the finish button uploads the chosen tag
 * strings. A successful upload, or the skip button, moves SetInfoActivity to step 5.
 */
package com.dorsaria.miinfm.fragments;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.GetDefaultInterestResponse;
import com.dorsaria.miinfm.account.data.UploadMyInterestResponse;
import com.dorsaria.miinfm.activity.SetInfoActivity;
import com.dorsaria.miinfm.animators.FadeInAnimator;
import com.dorsaria.miinfm.ui.GridItemDecoration;
import com.dorsaria.miinfm.ui.MuseGridLayoutManager;
import com.dorsaria.miinfm.ui.MuseRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.SessionManager;

public class ChooseInterestFragment extends FragmentBase implements View.OnClickListener {

    public TextView selectedCountView = null;
    public View finishButton = null;
    public View skipButton = null;

    public MuseRecyclerView gridView = null;
    public InterestAdapter adapter = null;

    /**
     * Holds indexes into tags, not tag strings; it is cleared whenever tags is replaced, so no
     * index points past the new list.
     */
    public HashSet<Integer> selectedPositions = new HashSet<Integer>();

    public List<String> tags = new ArrayList<String>();

    /**
     * Blurred snapshot of just_bg, held strongly here; null until the first pre-draw has run.
     */
    public Bitmap backgroundBlurBitmap = null;

    /**
     * Does nothing unless the host is SetInfoActivity; otherwise asks it to show step 5.
     */
    public final void goToSetInfoStep() {
        FragmentActivity activity = getActivity();
        if (null == activity || !(activity instanceof SetInfoActivity)) {
            return;
        }

        ((SetInfoActivity) activity).showStep(5);
    }

    /**
     * Maps each selected position to its tag; the list follows HashSet iteration order, not the
     * order of the taps.
     */
    public final void submitInterests() {
        final ArrayList<String> myInterest = new ArrayList<String>();
        for (Integer position : selectedPositions) {
            myInterest.add(tags.get(position));
        }

        // The reply arrives through the upload observer registered in initViewModel.
        viewModel.uploadMyInterest(SessionManager.getInstance().getToken(), myInterest);
    }

    public final void onSkip() {
        goToSetInfoStep();
    }

    /**
     * With no picks, both the finish button and the count are hidden; with 3 picks, the
     * interest_selected_number string is formatted with 3.
     */
    public final void refreshSelection() {
        finishButton.setVisibility(selectedPositions.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        selectedCountView.setVisibility(selectedPositions.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        selectedCountView.setText(MuseApplication.appContext.getResources().getString(R.string.interest_selected_number, selectedPositions.size()));
    }

    /**
     * Returns early until the snapshot exists; after that, each visible tile gets the blurred
     * snapshot with a mask chosen by its selection state, so this must rerun after any selection
     * change.
     */
    public final void applyBlurToVisibleItems(RecyclerView rv) {
        if (rv == null) return;

        if (backgroundBlurBitmap == null) return;

        final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (firstVisibleItemPosition == -1 || lastVisibleItemPosition == -1) return;

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            final View child = layoutManager.findViewByPosition(i);
            // For example, if {1} is selected and positions 0 to 3 are visible, tile 1 gets
            // bg_interest_item_selected and tiles 0, 2 and 3 get bg_interest_item.
            int resId = selectedPositions.contains(i) ? R.drawable.bg_interest_item_selected : R.drawable.bg_interest_item;
            CommonUtils.applyBlurBackgroundWithMask(child, backgroundBlurBitmap, null,
                    MuseApplication.appContext.getResources().getDrawable(resId));
        }
    }

    @Override
    public void initViewModel() {
        super.initViewModel();

        // Runs once per response. A null response, an error code or an empty tag list leaves the
        // current tags untouched; a new list drops the picks made in the old one.
        Observer<GetDefaultInterestResponse> getDefaultInterestResponseObserver = new Observer<GetDefaultInterestResponse>() {
            @Override
            public void onChanged(GetDefaultInterestResponse getDefaultInterestResponse) {
                Log.i("ChooseInterestFragment", "getDefaultInterestResponseObserver: " + getDefaultInterestResponse);
                if (null == getDefaultInterestResponse){
                    return;
                }

                if (getDefaultInterestResponse.getCode() != 0){ // 有错误码
                    return;
                }

                // A zero code is taken to mean that getData() is present.
                List<String> serverTags = getDefaultInterestResponse.getData().getTags();
                if (serverTags == null || serverTags.size() <=0){
                    return;
                }

                // Clearing the selection before refilling keeps selectedPositions within the new
                // list, and refreshSelection hides the finish button that went with the old picks.
                tags.clear();
                selectedPositions.clear();
                refreshSelection();
                for (int i = 0; i < serverTags.size(); i++){
                    // Empty tags are skipped, so tags can be shorter than the server list: ["a",
                    // "", "b"] yields ["a", "b"], and "b" ends up at position 1.
                    if (!TextUtils.isEmpty(serverTags.get(i))){
                        tags.add(serverTags.get(i));
                    }

                    Log.i("ChooseInterestFragment",  "tags" + i + ": " + serverTags.get(i));
                }

                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }

            }
        };

        // Tied to the view lifecycle, so the observer stops receiving results once the view is
        // destroyed.
        viewModel.observeDefaultInterestResult().observe(getViewLifecycleOwner(), getDefaultInterestResponseObserver);

        Observer<UploadMyInterestResponse> uploadMyInterestResponseObserver = new Observer<UploadMyInterestResponse>() {
            @Override
            public void onChanged(UploadMyInterestResponse uploadMyInterestResponse) {
                Log.i("ChooseInterestFragment", "uploadMyInterestResponseObserver: " + uploadMyInterestResponse);

                if (null == uploadMyInterestResponse){
                    return;
                }

                if (uploadMyInterestResponse.getCode() != 0){ // 有错误码
                    return;
                }

                // Only a success code leaves the screen; on failure the user stays here with their
                // picks.
                goToSetInfoStep();
            }
        };

        viewModel.observeUploadInterestResult().observe(getViewLifecycleOwner(), uploadMyInterestResponseObserver);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fm_choose_interest, null);

        final View justBg = contentView.findViewById(R.id.just_bg);
        // The pre-draw callback runs once just_bg has been laid out and is about to draw, so its
        // drawing cache has real content.
        justBg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so that the capture and the blur run just once.
                justBg.getViewTreeObserver().removeOnPreDrawListener(this);

                // 绘制背景模糊
                justBg.destroyDrawingCache();
                justBg.setDrawingCacheEnabled(true);
                justBg.buildDrawingCache();
                // The cache is copied because disabling the drawing cache on the next line
                // releases it.
                backgroundBlurBitmap = Bitmap.createBitmap(justBg.getDrawingCache());
                justBg.setDrawingCacheEnabled(false);
                // After capture, the sharp view is hidden; its blurred copy appears only inside
                // the tiles.
                justBg.setVisibility(View.GONE);

                backgroundBlurBitmap = CommonUtils.blur(backgroundBlurBitmap, null, true);
                // Covers tiles that were bound before the snapshot existed.
                applyBlurToVisibleItems(gridView);

                return true;
            }
        });

        selectedCountView = contentView.findViewById(R.id.top_subtitle);

        gridView = contentView.findViewById(R.id.interest_grid);
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                applyBlurToVisibleItems(recyclerView);
            }
        });

        MuseGridLayoutManager layoutManager = new MuseGridLayoutManager(MuseApplication.appContext, 2);
        gridView.setLayoutManager(layoutManager);

        adapter = new InterestAdapter();
        // 20 dp, converted to pixels, is passed for both spacing arguments, plus
        // interest_grid_padding_bottom.
        int spanWidth =  CommonUtils.dpToPx(getContext(), 20);
        int spanHeight = getResources().getDimensionPixelSize(R.dimen.interest_grid_padding_bottom);
        GridItemDecoration itemDecoration = new GridItemDecoration(getContext(), 2, spanWidth, spanWidth, spanHeight, false, adapter);
        gridView.addItemDecoration(itemDecoration);

        gridView.setItemAnimator(new FadeInAnimator());
        gridView.setAdapter(adapter);

        finishButton = contentView.findViewById(R.id.bottom_btn_finish);
        finishButton.setOnClickListener(this);
        skipButton = contentView.findViewById(R.id.bottom_btn_skip);
        skipButton.setOnClickListener(this);

        // initViewModel must run before the request below, which needs viewModel set and the
        // result observers in place.
        initViewModel();
        viewModel.getDefaultInterest(SessionManager.getInstance().getToken());

        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_btn_finish: {
                submitInterests();
                break;
            }
            case R.id.bottom_btn_skip: {
                onSkip();
                break;
            }
        }
    }

    public class InterestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View root;
        public TextView nameView;

        public InterestViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
            this.nameView = itemView.findViewById(R.id.item_name);

            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Selection is keyed by layout position, matching the positions that
            // applyBlurToVisibleItems reads from the layout manager.
            final int position = getLayoutPosition();

            if (null == adapter) {
                return;
            }

            // Rejects positions outside tags, such as -1 when the holder has no layout position.
            if (!adapter.isValidPosition(position)) {
                return;
            }

            // A tap toggles the position: an unselected one is added and a selected one removed.
            if (!selectedPositions.contains(position)) {
                selectedPositions.add(position);
            } else {
                selectedPositions.remove(position);
            }

            // Both refreshes are needed: the first swaps the tile's mask, and the second updates
            // the button and the count.
            applyBlurToVisibleItems(gridView);
            refreshSelection();
        }
    }

    public class InterestAdapter extends RecyclerView.Adapter<InterestViewHolder> {

        /**
         * True only for 0 <= position < tags.size(); with 4 tags, both 4 and -1 are rejected.
         */
        public final boolean isValidPosition(int position) {
            if (tags == null) {
                return false;
            }

            if ((position < 0) || (position >= tags.size())) {
               return false;
            }

            return true;
        }

        @Override
        public void onBindViewHolder(InterestViewHolder holder, int position) {
            if (isValidPosition(position)) {
                holder.nameView.setText(tags.get(position));
            }
        }

        @Override
        public InterestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interest_grid, parent, false);

            itemView.setClipToOutline(true);
            itemView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    // The radius comes from interest_item_bg_radius and is read each time the
                    // outline is computed.
                    int radius = getResources().getDimensionPixelSize(R.dimen.interest_item_bg_radius);

                    outline.setRoundRect(rect, radius);
                }
            });

            return new InterestViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }
}
