package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * @brief Grid layout manager with variable fling factor for {@link MuseRecyclerView}
 *
 */
public class MuseGridLayoutManager extends GridLayoutManager implements MuseRecyclerView.ScrollSpeedController {
    /**
     * Default 0.8 scales each scroll step to 80%. MuseRecyclerView may switch it to 1.0 for a
     * while.
     */
    public double flingFactor = 0.8;

    public MuseGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MuseGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public double getSpeed() {
        return flingFactor;
    }

    @Override
    public void setSpeed(double speedFactor) {
        flingFactor = speedFactor;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Example: with dy 100 and factor 0.8, it asks to scroll 80. If all 80 are used, it
        // reports 100 so the whole request counts as consumed. A shorter result at an edge is
        // passed through.
        int scrolledBy = super.scrollVerticallyBy((int) (flingFactor * dy), recycler, state);
        if (scrolledBy == (int) (flingFactor * dy)) {
            return dy;
        } else {
            return scrolledBy;
        }
    }
}
