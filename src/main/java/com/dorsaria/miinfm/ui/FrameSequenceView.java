/*
 * An ImageView that plays a list of drawable resources as a frame animation by posting a Runnable
 * to a Handler. setImages loads the resource ids from a typed array and starts playback. Each run
 * shows one frame and posts itself again at once, with no delay, so the speed depends on the
 * message loop. After the last frame it goes back to frame 0 when repeat is set; otherwise it
 * stops and calls onAnimationEnd. start does nothing while playing, and detaching from the window
 * clears queued runs and the running flag.
 */
package com.dorsaria.miinfm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class FrameSequenceView extends ImageView {

    public boolean repeat = false;
    /**
     * Filled by setImages; the Runnable reads it, so it must be set before playback starts.
     */
    public int[] frameIds;
    public boolean running = false;
    public int frameIndex;
    public AnimationCallback callback;
    /**
     * Created with no arguments, so it posts to the Looper of the thread that built the view.
     */
    public Handler handler = new Handler();
    public Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Past the last frame, playback either ends or goes back to the start.
            if (frameIndex >= frameIds.length) {
                if (!repeat) {
                    if (callback != null) {
                        callback.onAnimationEnd();
                    }
                    running = false;
                    return;
                } else {
                    frameIndex = 0;
                }
            }
            setImageResource(frameIds[frameIndex]);
            frameIndex++;
            handler.post(this);
        }
    };

    public FrameSequenceView(Context context) {
        this(context, null);
    }

    public FrameSequenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameSequenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing while running, so calling setRepeat during playback only changes the flag.
     * Pending runs are cleared before the index is reset.
     */
    public void start() {
        if (running) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        frameIndex = 0;
        running = true;
        handler.post(frameRunnable);
        if (callback != null) {
            callback.onAnimationStart();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        running = false;
    }

    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    /**
     * frames is the id of an array resource. Entries with no resource id become 0, and playback
     * starts at once.
     */
    public void setImages(int frames) {
        TypedArray frameIdArray = getContext().getResources().obtainTypedArray(frames);
        frameIds = new int[frameIdArray.length()];
        for (int i = 0; i < frameIdArray.length(); i++) {
            frameIds[i] = frameIdArray.getResourceId(i, 0);
        }
        frameIdArray.recycle();
        start();
    }

    /**
     * Calls start, so after playback has ended this plays the frames again from frame 0.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        start();
    }

    public interface AnimationCallback {
        void onAnimationStart();

        void onAnimationEnd();
    }

}
