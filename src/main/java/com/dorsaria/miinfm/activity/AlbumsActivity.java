/*
 * Shows the albums returned for the session token in a two-column grid and opens an album's
 * details when a cell is tapped. onCreate builds the grid and registers the observer through
 * initViewModel, then asks the view model for the album list. A response with code 0 replaces
 * albumData, which AlbumAdapter reads on every bind and count. A blurred copy of the just_bg view
 * is taken once, at the first pre-draw pass. blurVisibleItems lays it behind each visible cell and
 * runs again on every scroll, so cells that come into view get it too.
 */
package com.dorsaria.miinfm.activity;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.Album;
import com.dorsaria.miinfm.account.data.AlbumListResponse;
import com.dorsaria.miinfm.animators.FadeInAnimator;
import com.dorsaria.miinfm.ui.GridItemDecoration;
import com.dorsaria.miinfm.ui.MuseGridLayoutManager;

import unnamed.CommonUtils;
import unnamed.SessionManager;

public class AlbumsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AlbumsActivity";

    /**
     * Blurred snapshot of just_bg, null until the first pre-draw pass; while it is null,
     * blurVisibleItems does nothing.
     */
    public Bitmap backgroundBitmap;

    public RecyclerView albumsGrid;
    public AlbumAdapter albumAdapter;
    /**
     * Latest successful album list, shared by the adapter and the holders; while null,
     * getItemCount reports zero cells.
     */
    public AlbumListResponse.DataBean albumData;

    /**
     * A null context makes this a no-op instead of building an Intent.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }

        Intent i = new Intent(context, AlbumsActivity.class);
        context.startActivity(i);
    }

    /**
     * Initialize view model.
     */
    @Override
    public void initViewModel() {
        super.initViewModel();

        // Responses that are null or carry a non-zero code are ignored, so the grid keeps the last
        // good list.
        Observer<AlbumListResponse> albumListResponseObserver = new Observer<AlbumListResponse>() {
            @Override
            public void onChanged(AlbumListResponse albumListResponse) {
                Log.i(TAG, "albumListResponseObserver: " + albumListResponse);
                if (albumListResponse != null && albumListResponse.getCode() == 0) {
                    albumData = albumListResponse.getData();

                    if (albumAdapter != null) {
                        // The whole list is swapped at once, so every cell is rebound rather than
                        // individual items.
                        albumAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Bound to this activity's lifecycle, so updates arrive only while it is started and stop
        // when it is destroyed.
        viewModel.observeAlbumListResult().observe(this, albumListResponseObserver);
    }

    /**
     * Blur all visible items in albums grid
     */
    public final void blurVisibleItems(final RecyclerView albumsGrid) {
        if (albumsGrid == null) {
            return;
        }

        if (backgroundBitmap == null) {
            return;
        }

        // The cast requires the grid's layout manager to be a LinearLayoutManager or a subclass of
        // it. For example, with positions 0 to 3 laid out, each of those four cells gets the
        // blurred bitmap drawn through the bg_block_no_radius drawable.
        LinearLayoutManager mgr = (LinearLayoutManager) albumsGrid.getLayoutManager();
        int firstVisible = mgr.findFirstVisibleItemPosition();
        int lastVisible = mgr.findLastVisibleItemPosition();

        // RecyclerView.NO_POSITION means nothing is laid out, for example while the list is
        // still empty.
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) {
            return;
        }

        for (int pos = firstVisible; pos <= lastVisible; ++pos) {
            View v = mgr.findViewByPosition(pos);
            CommonUtils.setBlurBackground(v, backgroundBitmap,
                    MuseApplication.appContext.getResources().getDrawable(R.drawable.bg_block_no_radius));
        }
    }

    /**
     * Keeps one cell's views and opens the album at the tapped position.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View itemLayout;
        public ImageView albumIcon;
        public TextView albumName;
        public TextView purchasedLabel;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView;
            albumIcon = itemView.findViewById(R.id.album_icon);
            albumName = itemView.findViewById(R.id.album_name);
            purchasedLabel = itemView.findViewById(R.id.album_purchased_label);

            itemLayout.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View v) {
            int pos = getLayoutPosition();

            // getLayoutPosition indexes albumData's list. A new Album carrying only the added
            // flag, id, title and image is passed to AlbumDetailsActivity rather than the list
            // entry itself.
            Album album = new Album();
            album.setAdded((albumData.getList().get(pos)).getAdded());
            album.setAlbumId((albumData.getList().get(pos)).getAlbumId());
            album.setAlbumTitle((albumData.getList().get(pos)).getAlbumTitle());
            album.setAlbumImg((albumData.getList().get(pos)).getAlbumImg());
            AlbumDetailsActivity.start(AlbumsActivity.this, album);
        }
    }

    public class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // Binding reads albumData directly; getItemCount reports the list size, so position
            // always falls inside it.
            holder.albumName.setText((albumData.getList().get(position)).getAlbumTitle());

            // A null or empty image cancels the holder's pending load and clears the icon to
            // transparent, so a recycled holder does not keep another album's picture.
            if (!TextUtils.isEmpty((albumData.getList().get(position)).getAlbumImg())) {
                Glide.with(MuseApplication.appContext)
                        .load((albumData.getList().get(position)).getAlbumImg())
                        .into(holder.albumIcon);
            } else {
                Glide.with(MuseApplication.appContext).clear(holder.albumIcon);
                holder.albumIcon.setImageResource(android.R.color.transparent);
            }

            // INVISIBLE rather than GONE keeps the label's space, so cells lay out the same
            // whether or not the album is added.
            boolean added = (albumData.getList().get(position)).getAdded();
            holder.purchasedLabel.setVisibility(added ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            // Clipping to the outline makes the cell's content follow the rounded rectangle. The
            // outline is computed from the view's current width and height each time it is
            // requested, so it follows resizes.
            view.setClipToOutline(true);
            ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), getResources().getDimensionPixelSize(R.dimen.album_item_bg_radius));
                }
            };
            view.setOutlineProvider(outlineProvider);

            return new AlbumViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null data object or a null list both count as empty.
            return ((albumData == null) || (albumData.getList() == null)) ? 0 : albumData.getList().size();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_albums);

        View justBg = findViewById(R.id.just_bg);
        // Runs once, because it removes itself first; it snapshots just_bg's drawing cache, hides
        // just_bg and blurs the copy. By this pass onCreate has returned, so albumsGrid is already
        // assigned when blurVisibleItems is called.
        justBg.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        justBg.getViewTreeObserver().removeOnPreDrawListener(this);
                        justBg.destroyDrawingCache();
                        justBg.setDrawingCacheEnabled(true);
                        justBg.buildDrawingCache();

                        // createBitmap copies the cache, so the bitmap stays usable after the
                        // cache is disabled on the next line.
                        backgroundBitmap = Bitmap.createBitmap(justBg.getDrawingCache());

                        justBg.setDrawingCacheEnabled(false);
                        justBg.setVisibility(View.GONE);

                        // Give the mask for blur
                        backgroundBitmap = CommonUtils.blur(backgroundBitmap,
                                getResources().getDrawable(R.drawable.bg_block_no_radius), true);

                        // Blur the background
                        blurVisibleItems(albumsGrid);

                        // Returning true lets this frame go on to draw.
                        return true;
                    }
                });

        findViewById(R.id.btn_back).setOnClickListener(this::onClick);

        albumsGrid = findViewById(R.id.albums_grid);
        // Each scroll re-applies the blur to whichever cells are now visible.
        albumsGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {// Blur appeared items while scrolling
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                blurVisibleItems(recyclerView);
            }
        });

        MuseGridLayoutManager layoutManager = new MuseGridLayoutManager(
                MuseApplication.appContext, 2);

        albumsGrid.setLayoutManager(layoutManager);

        int border = MuseApplication.appContext.getResources().getDimensionPixelSize(R.dimen.device_grid_space);

        albumAdapter = new AlbumAdapter();

        // The same span count of 2 goes to the decoration as to the layout manager, and border is
        // used for both spacing arguments.
        GridItemDecoration gridItemDecoration = new GridItemDecoration(
                MuseApplication.appContext, 2, border, border, false, albumAdapter);

        albumsGrid.addItemDecoration(gridItemDecoration);

        albumsGrid.setItemAnimator(new FadeInAnimator());

        albumsGrid.setAdapter(albumAdapter);

        // initViewModel assigns viewModel in the base class, so it must run before the
        // getAlbumList call below.
        initViewModel();

        // Get album list
        viewModel.getAlbumList(SessionManager.getInstance().getToken());

    }
}
