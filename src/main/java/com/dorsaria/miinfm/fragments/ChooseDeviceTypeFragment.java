/*
 * Shows device types in a two-column grid and hands a tapped type to the hosting activity. The
 * list passed to newInstance mixes String entries, drawn as non-clickable title rows (view type
 * 0), with Type entries, drawn as rounded clickable cards with a name and an icon (view type 1).
 * Once the base class delivers the blurred background bitmap, and again on every scroll,
 * applyBlurToVisibleItems paints a blurred background onto each visible card. A card tap goes
 * through openBindingDevice to BindingDeviceActivity.showBindingFragment, carrying the card's
 * position in that mixed list.
 */
package com.dorsaria.miinfm.fragments;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.DeviceTypeListResponse;
import com.dorsaria.miinfm.activity.BindingDeviceActivity;
import com.dorsaria.miinfm.animators.FadeInAnimator;
import com.dorsaria.miinfm.ui.GridItemDecoration;
import com.dorsaria.miinfm.ui.MuseGridLayoutManager;
import com.dorsaria.miinfm.ui.MuseRecyclerView;

import java.util.ArrayList;

import unnamed.CommonUtils;

public class ChooseDeviceTypeFragment extends FragmentBase {

    public MuseRecyclerView gridView = null;

    public DeviceTypeAdapter adapter = null;
    /**
     * Mixed list of String title rows and Type entries; positions in it are both the adapter
     * positions and the positions passed to the activity.
     */
    public ArrayList<Object> types = new ArrayList<Object>();

    /**
     * The list is stored in the arguments as a Serializable under "deviceTypes", so its contents
     * must be serializable; createView reads it back from there.
     */
    public static ChooseDeviceTypeFragment newInstance(ArrayList<Object> types) {
        ChooseDeviceTypeFragment fragment = new ChooseDeviceTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceTypes", types);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments written by newInstance; a fragment created any other way has no
        // arguments to read.
        types = (ArrayList<Object>) getArguments().getSerializable("deviceTypes");

        contentView = inflater.inflate(R.layout.fm_device_types, null);

        gridView = contentView.findViewById(R.id.device_type_grid);
        // Cards that scroll into view have no blurred background yet, so each scroll re-applies it
        // to the visible range.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                applyBlurToVisibleItems(recyclerView);
            }
        });

        MuseGridLayoutManager layoutManager = new MuseGridLayoutManager(MuseApplication.appContext, 2);
        gridView.setLayoutManager(layoutManager);

        adapter = new DeviceTypeAdapter();
        // The same spacing resource is passed for both spacing arguments, alongside a span count
        // of 2 that matches the layout manager.
        final int itemSpacing = MuseApplication.appContext.getResources().getDimensionPixelSize(R.dimen.device_grid_space);
        GridItemDecoration itemDecoration = new GridItemDecoration(
                MuseApplication.appContext,
                2,
                itemSpacing, itemSpacing, false, adapter);
        gridView.addItemDecoration(itemDecoration);

        gridView.setItemAnimator(new FadeInAnimator());
        gridView.setAdapter(adapter);

        return contentView;
    }

    /**
     * Called from setBlurBitmap once the bitmap exists; it covers the cards already on screen,
     * while the scroll listener covers the rest.
     */
    @Override
    public void onBlurReady() {
        super.onBlurReady();
        applyBlurToVisibleItems(gridView);
    }

    public final void openBindingDevice(int position) {
        // Title strings are ignored; only Type entries open the binding step.
        if (! (types.get(position) instanceof DeviceTypeListResponse.DataBean.TypeDataBean.Type)){
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The position counts title rows too: in [title, typeA, typeB], tapping typeB passes 2.
        if (activity instanceof BindingDeviceActivity) {
            ((BindingDeviceActivity) activity).showBindingFragment(position, true);
        }
    }

    public final void applyBlurToVisibleItems(RecyclerView rv) {
        if (rv == null) return;

        // blurBitmap stays null until setBlurBitmap runs, and the weakly held bitmap may already
        // have been reclaimed, so both are checked.
        if (blurBitmap == null) return;

        Bitmap bitmap = blurBitmap.get();
        if (bitmap == null) return;

        // The cast requires the grid's layout manager to be a LinearLayoutManager; -1 from either
        // lookup means nothing is laid out.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (firstVisibleItemPosition == -1 || lastVisibleItemPosition == -1) return;

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {

            // title rows get no blurred background
            if (adapter != null) {
                int itemViewType = adapter.getItemViewType(i);
                if (0 == itemViewType)
                    continue;
            }

            final View child = layoutManager.findViewByPosition(i);
            CommonUtils.setBlurBackground(child, bitmap, MuseApplication.appContext.getResources().getDrawable(R.drawable.bg_block_no_radius));
        }
    }

    public class DeviceTypeViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView titleView;
        public ImageView icon;
        public TextView nameView;

        public DeviceTypeViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
            this.icon = itemView.findViewById(R.id.device_type_icon);
            this.nameView = itemView.findViewById(R.id.device_type_name);
            this.titleView = itemView.findViewById(R.id.device_type_title);
        }
    }

    public class DeviceTypeAdapter extends RecyclerView.Adapter<DeviceTypeViewHolder> {

        @Override
        public void onBindViewHolder(final DeviceTypeViewHolder holder, int position) {
            // Type 0 rows show the string as a title; the cast to String holds because
            // getItemViewType returns 0 only for String entries.
            if (getItemViewType(position) == 0) {
                holder.titleView.setText((String) types.get(position));

                holder.root.setClickable(false);
            } else {
                String name = ((DeviceTypeListResponse.DataBean.TypeDataBean.Type) types.get(position)).getName();
                String iconUrl = ((DeviceTypeListResponse.DataBean.TypeDataBean.Type) types.get(position)).getImage();
                holder.nameView.setText(name);
                Glide.with(MuseApplication.appContext).load(iconUrl).into(holder.icon);

                holder.root.setClickable(true);
                // The click reads the holder's current adapter position rather than the bound one,
                // so it follows the item after inserts or moves.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBindingDevice(holder.getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public DeviceTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Title rows and cards use different layouts; RecyclerView recycles holders per view
            // type, so a reused holder keeps the views its type needs.
            final int layoutId =  (0 == viewType) ? R.layout.item_device_type_title : R.layout.item_device_type;

            final View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

            // Only cards are clipped to a rounded outline, whose radius comes from
            // device_type_item_bg_radius.
            if (1 == viewType) {
                itemView.setClipToOutline(true);
                itemView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                        int radius = getResources().getDimensionPixelSize(R.dimen.device_type_item_bg_radius);

                        outline.setRoundRect(rect, radius);
                    }
                });
            }

            return new DeviceTypeViewHolder(itemView);
        }

        @Override
        public int getItemViewType(int position) {
            // String entries are titles (0) and anything else is a card (1); for example,
            // ["Speakers", typeA] gives 0 and then 1.
            return  types.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // A null list yields an empty grid instead of a crash.
            return null != types ? types.size() : 0;
        }
    }
}
