/*
 * Reserves a gap after each item of a RecyclerView laid out by a LinearLayoutManager and, when
 * built with a Drawable, paints that drawable into the gap. getItemOffsets sizes the gap from the
 * drawable's intrinsic height (vertical lists) or width (horizontal lists), or from the fixed size
 * when there is no drawable. onDraw paints with drawHorizontal for vertical lists and drawVertical
 * for horizontal ones. With showLastDivider false, the adapter's last item gets neither gap nor
 * divider. That check uses the adapter's item count, so the adapter passed in must be the one the
 * list shows.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearItemDecoration extends RecyclerView.ItemDecoration {

    public int orientation;
    public Drawable drawable;
    public int size;
    public boolean showLastDivider;
    public RecyclerView.Adapter adapter;

    public LinearItemDecoration(Context context, int orientation, int size, boolean showLastDivider, RecyclerView.Adapter adapter) {
        // With no drawable, only a gap of size pixels is reserved and nothing is painted.
        drawable = null;

        this.size = size;

        this.showLastDivider = showLastDivider;
        this.adapter = adapter;
        setOrientation(orientation);
    }

    public LinearItemDecoration(Context context, int orientation, Drawable drawable, boolean showLastDivider, RecyclerView.Adapter adapter) {
        // size stays 0 here, and it is read only when drawable is null.
        this.drawable = drawable;
        this.showLastDivider = showLastDivider;
        this.adapter = adapter;
        setOrientation(orientation);
    }

    /**
     * Draws a divider to the right of each child (the adapter's last item only with
     * showLastDivider), running from the parent's top padding to its bottom padding.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!showLastDivider && parent.getChildAdapterPosition(child) == adapter.getItemCount() - 1) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts past the child's right margin. Example: child right 300, margin 8
            // and intrinsic width 2 give bounds 308 to 310, matching the 2 px getItemOffsets
            // reserved.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + drawable.getIntrinsicWidth();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(c);
        }
    }

    /**
     * Draws a divider below each child (the adapter's last item only with showLastDivider),
     * spanning the parent's width inside its padding.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!showLastDivider && parent.getChildAdapterPosition(child) == adapter.getItemCount() - 1) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors drawVertical on the other axis: the strip fills the gap reserved below the
            // child's bottom margin.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + drawable.getIntrinsicHeight();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter item gets a zero rect, so the list has no trailing gap.
        if (!showLastDivider) {
            int position = parent.getChildAdapterPosition(view);
            int count = adapter.getItemCount();
            if (position == count - 1) {
                outRect.set(0, 0, 0, 0);
                return;
            }
        }

        // Space is added only after an item (bottom or right), never before the first one.
        // Example: a vertical list with a 2 px high drawable gets (0,0,0,2).
        if (drawable != null) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, 0, 0, drawable.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, drawable.getIntrinsicWidth(), 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, 0, 0, size);
            } else {
                outRect.set(0, 0, size, 0);
            }

        }
    }

    /**
     * Sets the orientation for this divider. Should be either {@link LinearLayoutManager#VERTICAL} or
     * {@link LinearLayoutManager#HORIZONTAL}.
     *
     * @param orientation {@link LinearLayoutManager#VERTICAL} or {@link LinearLayoutManager#HORIZONTAL}
     */
    public void setOrientation(int orientation) {
        // Both constructors call this, so an invalid orientation makes construction fail.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException(
                    "invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawable != null) {
            // A vertical list needs horizontal lines under its items, hence drawHorizontal, and a
            // horizontal list needs vertical lines beside them.
            if (orientation == LinearLayoutManager.VERTICAL) {
                drawHorizontal(c, parent);
            } else {
                drawVertical(c, parent);
            }
        } else {
            // Without a drawable only the gap from getItemOffsets is shown.
            super.onDraw(c, parent, state);
        }
    }
}
