/*
 * A MuseRecyclerView whose bottom padding tracks the system window's bottom inset; the other
 * padding is kept and the superclass still handles the insets.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class MuseInsetRecyclerView extends MuseRecyclerView {

    public MuseInsetRecyclerView(Context context) {
        super(context);
    }

    public MuseInsetRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MuseInsetRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        // The bottom padding is replaced rather than added to, so repeated inset passes don't
        // stack.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), insets.bottom);
        return super.fitSystemWindows(insets);
    }
}
