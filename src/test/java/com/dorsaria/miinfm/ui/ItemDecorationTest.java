/*
 * Checks the insets that the app's GridItemDecoration and LinearItemDecoration give items in a
 * RecyclerView. Each list gets one decoration and fixed 100 px items, is measured and laid out at
 * exactly 1080 x 1000 px, and then has each child's decoration widths and heights read back from
 * its layout manager. One test also draws the lists on a canvas and reads the divider drawable's
 * last bounds, to check that dividers land inside the space their insets reserve.
 */
package com.dorsaria.miinfm.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offsets the app's item decorations give each item of a laid-out RecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class ItemDecorationTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /** Items of 100 x 100 px in a 1080 x 1000 list. */
    static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = new View(parent.getContext());
            // Every item is 100 x 100 px, so positions and the count of visible children follow
            // from the list size.
            v.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private RecyclerView list(RecyclerView.LayoutManager lm, Items adapter, RecyclerView.ItemDecoration dec) {
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        // The decoration is added before layout, so the first layout pass applies its insets.
        rv.addItemDecoration(dec);
        layOut(rv);
        return rv;
    }

    private static void layOut(RecyclerView rv) {
        // EXACTLY specs fix the size without a parent view; layout then places the children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1000);
    }

    /** Left, top, right, bottom offsets the layout gave the item at position. */
    private static Rect offsets(RecyclerView rv, int position) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        // Returns null for a position that is not laid out, so only attached positions can be
        // queried.
        View child = lm.findViewByPosition(position);
        return new Rect(lm.getLeftDecorationWidth(child), lm.getTopDecorationHeight(child),
                lm.getRightDecorationWidth(child), lm.getBottomDecorationHeight(child));
    }

    @Test
    public void gridSplitsColumnSpacingAndGivesTheLastRowItsOwnSpacing() {
        Items seven = new Items(7);
        // Three columns, 30 px column spacing, 12 px row spacing, edges included. Column c gets a
        // left inset of 30 - c*10 and a right inset of (c+1)*10, giving 30/10, 20/20 and 10/30.
        // Each item gives up 40 px, so all columns stay equally wide, and only the first row gets
        // a top inset.
        RecyclerView edge = list(new GridLayoutManager(context, 3), seven,
                new GridItemDecoration(context, 3, 30, 12, true, seven));
        assertEquals(new Rect(30, 12, 10, 12), offsets(edge, 0));
        assertEquals(new Rect(20, 12, 20, 12), offsets(edge, 1));
        assertEquals(new Rect(10, 12, 30, 12), offsets(edge, 2));
        assertEquals(new Rect(30, 0, 10, 12), offsets(edge, 3));

        RecyclerView inner = list(new GridLayoutManager(context, 3), seven,
                new GridItemDecoration(context, 3, 30, 12, 5, false, seven));
        assertEquals(new Rect(0, 0, 20, 12), offsets(inner, 0));
        assertEquals(new Rect(10, 0, 10, 12), offsets(inner, 4));
        assertEquals(new Rect(20, 0, 0, 12), offsets(inner, 5));
        assertEquals(new Rect(0, 0, 20, 5), offsets(inner, 6));

        RecyclerView noLastRow = list(new GridLayoutManager(context, 3), seven,
                new GridItemDecoration(context, 3, 30, 12, false, seven));
        // Without a last-row value, the last row keeps the normal 12 px row spacing.
        assertEquals(new Rect(0, 0, 20, 12), offsets(noLastRow, 6));
    }

    @Test
    public void linearSpacesEachItemAndDropsOnlyTheAdaptersLastDivider() {
        // 30 items of 100 px in 1000 px: the last visible child is not the adapter's last item.
        Items thirty = new Items(30);
        RecyclerView vertical = list(new LinearLayoutManager(context), thirty,
                new LinearItemDecoration(context, LinearLayoutManager.VERTICAL, 8, false, thirty));
        RecyclerView.LayoutManager lm = vertical.getLayoutManager();
        // Ten 100 px items fill the 1000 px height, so the last attached child is well before
        // position 29.
        int lastVisible = vertical.getChildAdapterPosition(lm.getChildAt(lm.getChildCount() - 1));
        assertEquals(new Rect(0, 0, 0, 8), offsets(vertical, 0));
        assertEquals(new Rect(0, 0, 0, 8), offsets(vertical, lastVisible));
        // Scrolling and laying out again attaches position 29, so its offsets can be read.
        vertical.scrollToPosition(29);
        layOut(vertical);
        assertEquals(new Rect(0, 0, 0, 0), offsets(vertical, 29));
        assertEquals(new Rect(0, 0, 0, 8), offsets(vertical, 28));

        GradientDrawable line = new GradientDrawable();
        line.setSize(3, 7);
        Items two = new Items(2);
        RecyclerView horizontal = list(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false),
                two, new LinearItemDecoration(context, LinearLayoutManager.HORIZONTAL, line, true, two));
        assertEquals(new Rect(0, 0, 3, 0), offsets(horizontal, 0));
        assertEquals(new Rect(0, 0, 3, 0), offsets(horizontal, 1));
    }

    @Test
    public void linearDrawsDividersOnlyInTheReservedSpace() {
        // One canvas is shared. Only the drawable's bounds are checked, and those reflect the last
        // divider drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1000, Bitmap.Config.ARGB_8888));
        GradientDrawable line = new GradientDrawable();
        line.setSize(3, 7);
        Items two = new Items(2);
        // horizontal: the divider of the last item (103..203) is as wide as its 3 px offset
        list(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false), two,
                new LinearItemDecoration(context, LinearLayoutManager.HORIZONTAL, line, true, two)).draw(canvas);
        assertEquals(new Rect(203, 0, 206, 1000), line.getBounds());
        // vertical without the last divider: the last one drawn is below item 0
        list(new LinearLayoutManager(context), two,
                new LinearItemDecoration(context, LinearLayoutManager.VERTICAL, line, false, two)).draw(canvas);
        // With false, item 1 gets no divider, so the last bounds set are under item 0, from y 100
        // to 107 across the full width.
        assertEquals(new Rect(0, 100, 1080, 107), line.getBounds());
    }
}
