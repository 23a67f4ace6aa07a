package com.dorsaria.miinfm.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports changes of the first completely visible item position.
 */

public abstract class MusePagerScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Starts at NO_POSITION so the first fully visible position is always reported.
     */
    public int lastPosition = RecyclerView.NO_POSITION;

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        // The RecyclerView must use a LinearLayoutManager, or this cast throws.
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        int firstPos = lm.findFirstCompletelyVisibleItemPosition();

        // Skips scrolls where no item is fully visible, and repeats of the same position.
        if (firstPos != RecyclerView.NO_POSITION && firstPos != lastPosition) {
            lastPosition = firstPos;
            onPositionChanged(firstPos);
        }
    }

    public abstract void onPositionChanged(int position);
}
