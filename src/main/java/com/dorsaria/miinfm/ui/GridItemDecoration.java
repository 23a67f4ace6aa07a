/*
 * Sets the spacing around each item in a grid RecyclerView. Horizontal spacing is split among the
 * columns so that every column ends up the same width, and vertical spacing goes below each item.
 * The column is the adapter position modulo spanCount, which assumes items fill rows left to
 * right, one span each. With includeEdge, the outer edges and the top of the first row get spacing
 * too. Without it, a separate bottom spacing can be set for the last row.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * -1 means the last row uses verticalSpacing like the others.
     */
    public int lastRowSpacing = -1;

    public int spanCount;

    public int verticalSpacing;

    public int horizontalSpacing;

    public boolean includeEdge;


    /**
     * Only created when a colour resource is passed; getItemOffsets does not read it.
     */
    public Paint dividerPaint;

    public RecyclerView.Adapter adapter;

    public GridItemDecoration(Context context, int spanCount, int horizontalSpacing, int verticalSpacing, boolean includeEdge, RecyclerView.Adapter adapter) {
        this(context, spanCount, horizontalSpacing, verticalSpacing, includeEdge, adapter, -1);

    }

    /**
     * Passes -1 as the colour, so no paint is made, and then sets the last-row spacing.
     */
    public GridItemDecoration(Context context, int spanCount, int horizontalSpacing, int verticalSpacing, int lastRowSpacing, boolean includeEdge, RecyclerView.Adapter adapter) {
        this(context, spanCount, horizontalSpacing, verticalSpacing, includeEdge, adapter, -1);
        this.lastRowSpacing = lastRowSpacing;

    }

    public GridItemDecoration(Context context, int spanCount, int horizontalSpacing, int verticalSpacing, boolean includeEdge, RecyclerView.Adapter adapter, int dividerColor) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
        this.adapter = adapter;
        if (dividerColor != -1) {
            dividerPaint = new Paint();
            dividerPaint.setColor(context.getResources().getColor(dividerColor));
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;


        if (includeEdge) {
            // Example with spacing 30 and 3 columns: left/right are 30/10, 20/20 and 10/30. Each
            // item loses 40, and neighbouring items are 10 + 20 = 30 apart.
            outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount;
            outRect.right = (column + 1) * horizontalSpacing / spanCount;

            // Only the first row gets top spacing; the other rows are spaced by the bottom of the
            // row above.
            if (position < spanCount) {
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing;



        } else {
            // Example with spacing 30 and 3 columns: left/right are 0/20, 10/10 and 20/0. The
            // outer edges stay flush, and neighbouring items are 20 + 10 = 30 apart.
            outRect.left = column * horizontalSpacing / spanCount;
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
            int totalCount = adapter != null ? adapter.getItemCount() : 0;

            if (lastRowSpacing != -1) {
                // Rounds up to whole rows, then drops the last one. For example, 7 items in 3
                // columns give 3 rows, reduced to 2, so positions 0 to 5 get verticalSpacing and
                // position 6 gets lastRowSpacing.
                int rowCount = (totalCount - 1) / spanCount + 1;

                rowCount--;

                if (position < rowCount * spanCount) {
                    outRect.bottom = verticalSpacing;
                } else {
                    outRect.bottom = lastRowSpacing;
                }
            } else {

                outRect.bottom = verticalSpacing;
            }

        }
    }


}
