/*
 * For a LinearLayoutManager, findSnapView gives no target while the adapter's last item is
 * completely on screen, so the list stays where it stopped; other layout managers get the standard
 * pager snapping.
 */
package com.dorsaria.miinfm.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pager snap helper that stops snapping once the last item is completely visible.
 */
public class MusePagerSnapHelper extends PagerSnapHelper {

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            int lastPos = ((LinearLayoutManager)layoutManager).findLastCompletelyVisibleItemPosition();
            // getItemCount is the adapter count, so with items 0 to 9 this matches when lastPos is
            // 9; NO_POSITION (-1) never matches a nonempty list.
            boolean isLastItem = lastPos == layoutManager.getItemCount() - 1;
            if (isLastItem) {
                return null;
            }
        }

        return super.findSnapView(layoutManager);
    }
}
