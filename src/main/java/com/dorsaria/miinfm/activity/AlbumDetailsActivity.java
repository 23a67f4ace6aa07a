/*
 * Shows one album passed in the launching intent, loads its full details through the view model
 * and lets the user preview its tracks in a horizontal list that shares a single MediaPlayer.
 * onCreate reads the album, builds the list and sends the request. The observer then fills the
 * header views and refreshes the adapter once a response with code 0 arrives. playingPosition is
 * the shared playback state, with -1 meaning nothing is selected; the item click handler, the
 * player listeners, onPause, the progress runnable and the adapter all read or write it.
 * Separately, a one-time pre-draw hook snapshots a background view, blurs it and uses it as the
 * rounded content background.
 */
package com.dorsaria.miinfm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.Album;
import com.dorsaria.miinfm.account.data.AlbumDetailResponse;
import com.dorsaria.miinfm.ui.LinearItemDecoration;
import com.dorsaria.miinfm.ui.MuseLinearLayoutManager;

import java.io.IOException;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.SessionManager;

public class AlbumDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the intent in onCreate, which finishes the screen when it is absent; only its
     * album id is used, for the details request.
     */
    private Album album;

    /**
     * Shown only long enough to be snapshotted by captureBackground, then set to GONE.
     */
    private View justBgView;

    /**
     * A null context is ignored. The album goes under the "extra_album" key, the same key onCreate
     * reads it back from.
     */
    public static void start(Context context, Album album) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, AlbumDetailsActivity.class);
        intent.putExtra("extra_album", album);
        context.startActivity(intent);
    }

    /**
     * Holds the last response that had non-null data and code 0, and stays null until one arrives.
     * The adapter and onShare read the track list and text from it.
     */
    private AlbumDetailResponse albumDetailResponse;

    private RecyclerView demoList;

    private MediaPlayer mediaPlayer;
    /**
     * Adapter index of the track chosen for playback, or -1. It is set only after playMusic has
     * started preparing, and it is cleared on stop, pause or completion.
     */
    private int playingPosition = -1;
    private AlbumAdapter adapter;

    /**
     * Blurred snapshot of justBgView, set by captureBackground before setupContentOutline uses it.
     */
    private Bitmap coverBitmap;

    @Override
    public void initViewModel() {
        super.initViewModel();
        Observer<AlbumDetailResponse> albumDetailResponseObserver = new Observer<AlbumDetailResponse>() {
            @Override
            public void onChanged(AlbumDetailResponse albumDetailResponse) {
                Log.i("AlbumDetailsActivity", "albumDetailResponseObserver: " + albumDetailResponse);
                if (albumDetailResponse == null) {
                    return;
                }

                if (albumDetailResponse.getData() == null) {
                    return;
                }

                // Responses that are null, have null data or a non-zero code are dropped, so the
                // views and the stored response keep their earlier state.
                if (albumDetailResponse.getCode() == 0) {
                    AlbumDetailsActivity.this.albumDetailResponse = albumDetailResponse;
                    TextView titleView = findViewById(R.id.album_title);
                    titleView.setText(albumDetailResponse.getData().getAlbumTitle());

                    ImageView bgCoverView = findViewById(R.id.album_cover);
                    Glide.with(MuseApplication.appContext).load(albumDetailResponse.getData().getAlbumImg()).into(bgCoverView);

                    TextView releaseDateView = findViewById(R.id.issuing_date);
                    TextView artistView = findViewById(R.id.artist);
                    TextView musicNumView = findViewById(R.id.number);
                    TextView durationView = findViewById(R.id.duration);
                    TextView contentView = findViewById(R.id.brief_introduction);

                    releaseDateView.setText(albumDetailResponse.getData().getReleaseDate());
                    artistView.setText(albumDetailResponse.getData().getArtist());
                    musicNumView.setText(albumDetailResponse.getData().getMusicNum());
                    durationView.setText(albumDetailResponse.getData().getDuration());
                    contentView.setText(albumDetailResponse.getData().getContent());

                    List<AlbumDetailResponse.DataBean.CardDataBean> musicList =  albumDetailResponse.getData().getMusicList();
                    // With no tracks the trial listening section is hidden. Otherwise the adapter
                    // is notified, because getItemCount now finds the new list.
                    if (musicList == null || musicList.isEmpty()) {
                        findViewById(R.id.trial_listening).setVisibility(View.GONE);
                    } else if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    if (!TextUtils.isEmpty(albumDetailResponse.getData().getContentBigImg())) {
                        Glide.with(MuseApplication.appContext).load(albumDetailResponse.getData().getContentBigImg()).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                int width = resource.getIntrinsicWidth();
                                int height = resource.getIntrinsicHeight();

                                // Scale the image to the view width, keeping its aspect ratio
                                ImageView introView = findViewById(R.id.album_introduction_image);
                                int viewWidth = introView.getWidth();
                                // Integer math keeps the aspect ratio at the current view width.
                                // For example, a 1080x540 image in a 720 px wide view gets a
                                // height of 720 * 540 / 1080 = 360.
                                int viewHeight = viewWidth * height / width;

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) introView.getLayoutParams();
                                params.width = viewWidth;
                                params.height = viewHeight;
                                introView.setLayoutParams(params);

                                introView.setImageDrawable(resource);
                            }
                        });
                    } else {
                        // Without a large content image the whole introduction section is hidden.
                        findViewById(R.id.introduction).setVisibility(View.GONE);
                    }

                }
            }
        };
        // The observer is tied to this activity's lifecycle, so it is registered with the activity
        // as owner rather than removed by hand.
        viewModel.observeAlbumDetailResult().observe(this, albumDetailResponseObserver);
    }

    /**
     * Inner class, so clicks can reach playingPosition, adapter and playMusic directly.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;

        TextView playedTime;
        TextView totalTime;
        SeekBar seekBar;


        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.demo_icon);
            playedTime = itemView.findViewById(R.id.played_time);
            totalTime = itemView.findViewById(R.id.total_time);
            seekBar = itemView.findViewById(R.id.seekbar);

            // Only the icon reacts to taps; the rest of the item, the seek bar included, has no
            // listener here.
            icon.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View view) {
            int clickId = view.getId();
            if (clickId == R.id.demo_icon) {
                int pos = getLayoutPosition();
                // Tapping the item that is already selected stops it. The true payload takes the
                // partial rebind path, which resets that item to 00:00 because it no longer
                // matches playingPosition.
                if (pos == playingPosition) {
                    stopPlayback(pos);
                    if (adapter != null) {
                        adapter.notifyItemChanged(pos, true);
                    }
                    return;
                }
                // On success a full refresh resets the item that was playing and starts the new
                // one's progress. If the link is empty or setting the source fails, nothing
                // changes.
                if (playMusic(pos)) {
                    playingPosition = pos;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing playingPosition here also ends the progress runnable on its next run. The
        // argument is not read by stopPlayback.
        stopPlayback(-1);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player's decoder is let go with the screen.
        if (mediaPlayer != null) {
            // Released only when the screen is destroyed; ensureMediaPlayer would build a new
            // player if the field were used again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Seconds become a zero-padded mm:ss string. For example, 125 gives 2 and 5, so "02:05";
     * minutes are not capped, so 3600 gives "60:00".
     */
    private String formatTime(int time) {
        int min = time / 60;
        int sec = time % 60;

        String formatted = "";
        if (min >= 10) {
            formatted += min;
        } else {
            formatted += "0" + min;
        }
        formatted += ":";
        if (sec >= 10) {
            formatted += sec;
        } else {
            formatted += "0" + sec;
        }
        return formatted;
    }

    private class AlbumAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // albumDetailResponse is non-null here, because getItemCount returns 0 until a
            // response with a track list is stored.
            AlbumDetailResponse.DataBean.CardDataBean bean = albumDetailResponse.getData().getMusicList().get(position);
            if (bean == null) {
                return;
            }

            if (!TextUtils.isEmpty(bean.getMusicImg())) {
                Glide.with(MuseApplication.appContext).load(bean.getMusicImg()).into(holder.icon);
            }
            String time = formatTime(bean.getDuration());
            holder.totalTime.setText(time);
            holder.seekBar.setMin(0);
            // The seek bar counts whole seconds, matching the track's duration value.
            holder.seekBar.setMax(bean.getDuration());
            // Items that are not selected show zero. For the selected item, progress is read only
            // once the player is actually playing, so while it is still preparing these fields are
            // left as they were.
            if (playingPosition != position) {
                holder.playedTime.setText("00:00");
                holder.seekBar.setProgress(0);
            } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Milliseconds are cut down to whole seconds. For example, 65400 ms gives 65,
                // shown as "01:05".
                int currentSec = mediaPlayer.getCurrentPosition() / 1000;
                String playedTime = formatTime(currentSec);
                holder.playedTime.setText(playedTime);
                holder.seekBar.setProgress(currentSec);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
            // With no payload, the base class falls through to the full two-argument bind above.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                // Partial update: only refresh the playback progress
                AlbumDetailResponse.DataBean.CardDataBean bean = albumDetailResponse.getData().getMusicList().get(position);
                if (bean == null) {
                    return;
                }
                if (playingPosition != position) {
                    holder.playedTime.setText("00:00");
                    holder.seekBar.setProgress(0);
                } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentSec = mediaPlayer.getCurrentPosition() / 1000;
                    String playedTime = formatTime(currentSec);
                    holder.playedTime.setText(playedTime);
                    holder.seekBar.setProgress(currentSec);
                }
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_demo, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until a response with a track list has been stored, which keeps
            // onBindViewHolder from reaching a null response.
            return (albumDetailResponse != null && albumDetailResponse.getData() != null && albumDetailResponse.getData().getMusicList() != null) ?
                    albumDetailResponse.getData().getMusicList().size() : 0;
        }
    }

    // Refreshes the playing item's progress once a second while something is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when nothing is selected, since it does not post itself again.
            if (playingPosition == -1 || adapter == null) {
                return;
            }
            adapter.notifyItemChanged(playingPosition, true);
            // Runs again a second later, so the selected item's played time and seek bar move
            // about once per second.
            handler.postDelayed(this, 1000);
        }
    };

    // Captures the background view into a bitmap, retrying until its drawing cache is ready
    private Runnable captureBackground = new Runnable() {
        @Override
        public void run() {
            // Before layout has given the view a size the cache can be null. In that case caching
            // is turned off and the capture is retried every 100 ms.
            justBgView.setDrawingCacheEnabled(true);
            justBgView.buildDrawingCache();

            Bitmap bitmap = justBgView.getDrawingCache();
            if (bitmap == null) {
                justBgView.setDrawingCacheEnabled(false);

                handler.postDelayed(this, 100);
                return;
            }

            coverBitmap = Bitmap.createBitmap(justBgView.getDrawingCache());
            justBgView.setDrawingCacheEnabled(false);
            // Hiding the view after capture leaves only the blurred copy visible.
            justBgView.setVisibility(View.GONE);

            coverBitmap = CommonUtils.blur(coverBitmap, getResources().getDrawable(R.drawable.bg_block_no_radius), true);

            // The outline and background are set up only now, because setBlurBackground needs
            // coverBitmap.
            setupContentOutline();
        }
    };

    /**
     * Returns true once asynchronous preparation has begun, not when sound starts. The caller sets
     * playingPosition after this returns, and the prepared listener checks that value later.
     */
    private boolean playMusic(int position) {
        ensureMediaPlayer();
        AlbumDetailResponse.DataBean.CardDataBean musicBean = albumDetailResponse.getData().getMusicList().get(position);
        if (!TextUtils.isEmpty(musicBean.getLink())) {
            try {
                // The player is stopped and reset before a new source is set. The link loads in
                // the background; the prepared listener starts it unless playback was stopped.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset returns the player to the idle state that setDataSource requires; stop
                // alone would not accept a new source.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(musicBean.getLink());
                mediaPlayer.prepareAsync();
                // Progress updates start a second after preparation begins.
                handler.postDelayed(progressUpdater, 1000);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The player is created lazily: once from onCreate and again before each play if the field is
     * null. Its listeners are attached only at creation.
     */
    private void ensureMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // If playback was stopped while the track was still preparing, playingPosition
                    // is -1 and the prepared track is not started.
                    if (playingPosition != -1) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of a track the selection is cleared and every item is rebound,
                    // which also ends the progress loop.
                    playingPosition = -1;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void setupContentOutline() {
        View contentLayout = findViewById(R.id.content_layout);
        // Clipping to the outline rounds the corners of the background and of the children.
        contentLayout.setClipToOutline(true);
        contentLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle is rebuilt from the view's current size each time the outline is
                // queried, so it follows size changes.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), getResources().getDimensionPixelSize(R.dimen.album_item_bg_radius));

            }
        });
        CommonUtils.setBlurBackground(contentLayout, coverBitmap, MuseApplication.appContext.getResources().getDrawable(R.drawable.bg_block_no_radius));
    }

    private void stopPlayback(int pos) {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Cleared even when the player is not playing, for example while it is still preparing, so
        // onPrepared will not start it.
        playingPosition = -1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an album there is nothing to request, so the screen closes before any layout is
        // set.
        album = getIntent().getParcelableExtra("extra_album");
        if (album == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_album_details);
        justBgView = findViewById(R.id.just_bg);
        // The listener removes itself on the first pre-draw, so the capture is posted only once,
        // after layout, and runs after this frame.
        justBgView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                justBgView.getViewTreeObserver().removeOnPreDrawListener(this);
                handler.post(captureBackground);

                // Returning true lets this frame draw as usual.
                return true;
            }
        });

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        View btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);

        demoList = findViewById(R.id.demo_list);
        LinearLayoutManager layoutManager = new MuseLinearLayoutManager(MuseApplication.appContext);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        demoList.setLayoutManager(layoutManager);
        int demoListItemSpace = MuseApplication.appContext.getResources().getDimensionPixelSize(R.dimen.demo_list_space);
        adapter = new AlbumAdapter();
        LinearItemDecoration itemDecoration = new LinearItemDecoration(MuseApplication.appContext,
                RecyclerView.HORIZONTAL, demoListItemSpace, false, adapter);
        demoList.addItemDecoration(itemDecoration);
        demoList.setAdapter(adapter);

        // The observer is registered before the request is sent, so the result is not missed.
        initViewModel();
        viewModel.getAlbumDetails(SessionManager.getInstance().getToken(), album.getAlbumId());

        // Creating the player up front means its listeners exist before the first tap.
        ensureMediaPlayer();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back) {
            onBackPressed();
        } else if (id == R.id.btn_share) {
            onShare();
        }
    }

    private void onShare() {
        // Sharing does nothing until details have loaded. The text has the form "Title - Artist"
        // and goes through the system chooser.
        if (albumDetailResponse == null) return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, albumDetailResponse.getData().getAlbumTitle()
                + " - " + albumDetailResponse.getData().getArtist());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share)));
    }

}
