/*
 * Holds an integer in [minValue, maxValue] and shows it with its neighbours in three TextViews,
 * which updateRows refreshes after every change. neighbour works out the adjacent values: with
 * wrapSelectorWheel on it wraps around the range, and otherwise it yields null at an end, shown as
 * a blank row. step moves the value through neighbour. The picker intercepts all touches; a drag
 * steps once per row height travelled, and a tap above or below the middle row steps once.
 */
package com.dorsaria.miinfm.ui.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Three rows: the previous value, the current one (larger) and the next. Dragging up or down by
 * one row height steps the value, a tap on the upper or lower row steps it by one. Values may be
 * shown through a mapping table (value -> label), e.g. the gender names.
 */
public class NumberPicker extends LinearLayout {
    /**
     * Defaults: range 1-100, starting at 18.
     */
    public static final int DEFAULT_MIN_VALUE = 1;
    public static final int DEFAULT_MAX_VALUE = 100;
    public static final int DEFAULT_VALUE = 18;

    public int minValue = DEFAULT_MIN_VALUE;
    public int maxValue = DEFAULT_MAX_VALUE;
    public int value = DEFAULT_VALUE;
    /**
     * Off: the value stops at minValue and maxValue, and the row beyond the end shows blank.
     */
    public boolean wrapSelectorWheel = false;
    /**
     * Only values with an entry are replaced; the others show as numbers.
     */
    public HashMap<Integer, String> mappingTable;

    public TextView previousView;
    public TextView currentView;
    public TextView nextView;

    private final int touchSlop;
    private float downY;
    private float stepY;
    private boolean dragging;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The outer rows are smaller and at 40% opacity, so the middle row reads as the current
        // value.
        previousView = createRow(16, 0.4f);
        currentView = createRow(22, 1f);
        nextView = createRow(16, 0.4f);
        addView(previousView);
        addView(currentView);
        addView(nextView);
        // Fills the rows for the default value before any setter runs.
        updateRows();
    }

    private TextView createRow(int textSizeSp, float alpha) {
        TextView row = new TextView(getContext());
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        row.setAlpha(alpha);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        row.setPadding(0, padding, 0, padding);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Keeps min <= max, so the range count used by neighbour is at least 1 and never zero.
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        // Re-clamps the current value into the new range and refreshes the rows.
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setValue(value);
    }

    /** Values outside the range are clamped to it. */
    public void setValue(int value) {
        // Example: with range 1-100, setValue(150) gives 100 and setValue(-3) gives 1.
        this.value = Math.max(minValue, Math.min(maxValue, value));
        updateRows();
    }

    public int getValue() {
        return value;
    }

    public void setWrapSelectorWheel(boolean wrap) {
        this.wrapSelectorWheel = wrap;
        updateRows();
    }

    public void setMappingTable(HashMap<Integer, String> mappingTable) {
        this.mappingTable = mappingTable;
        updateRows();
    }

    /** The value delta steps away from the current one, or null past an end without wrapping. */
    private Integer neighbour(int delta) {
        int v = value + delta;
        if (v >= minValue && v <= maxValue) {
            return v;
        }
        if (!wrapSelectorWheel) {
            return null;
        }
        int count = maxValue - minValue + 1;
        // Reduces v into the range; adding count keeps the remainder non-negative. Example, range
        // 1-12: v = 13 gives 1 + (12 % 12) = 1, and v = 0 gives 1 + ((-1 % 12) + 12) % 12 = 12.
        return minValue + ((v - minValue) % count + count) % count;
    }

    private String label(Integer v) {
        if (v == null) {
            return "";
        }
        if (mappingTable != null && mappingTable.containsKey(v)) {
            return mappingTable.get(v);
        }
        return String.valueOf(v);
    }

    private void updateRows() {
        previousView.setText(label(neighbour(-1)));
        currentView.setText(label(value));
        nextView.setText(label(neighbour(1)));
    }

    /** Moves by one value; returns false at an end when wrapping is off. */
    private boolean step(int delta) {
        Integer v = neighbour(delta);
        if (v == null) {
            return false;
        }
        // No clamping is needed here, because neighbour only returns values inside the range.
        value = v;
        updateRows();
        return true;
    }

    private int rowHeight() {
        int height = currentView.getHeight();
        // Before layout the height is 0, so 40 dp is used; a zero step would make the drag loops
        // never end.
        return height > 0 ? height : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The rows never handle touches themselves; the picker takes every gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                stepY = y;
                dragging = false;
                // Keeps scrolling parents from taking the drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within the slop still counts as a tap, so small jitter does not step.
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Finger down brings up the previous value, finger up the next one.
                    int height = rowHeight();
                    // stepY advances one row per step, so a fast move steps several times and the
                    // remainder carries into the next move. Example: with 60 px rows, a finger 130
                    // px below stepY steps back twice and leaves 10 px.
                    while (y - stepY >= height) {
                        step(-1);
                        stepY += height;
                    }
                    while (stepY - y >= height) {
                        step(1);
                        stepY -= height;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Compared with the middle row's bounds, so a tap anywhere above it steps back
                    // and a tap anywhere below steps forward.
                    if (y < currentView.getTop()) {
                        step(-1);
                    } else if (y > currentView.getBottom()) {
                        step(1);
                    }
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
