/*
 * Keeps the system window's bottom inset as bottom padding, leaving the other padding unchanged;
 * it returns false without calling the superclass, so the insets are not consumed.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class QrCodeScanRootView extends RelativeLayout {
    public QrCodeScanRootView(Context context) {
        super(context);
    }

    public QrCodeScanRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrCodeScanRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {

        if(insets != null) {
            setPadding(getPaddingLeft(),getPaddingTop(),getPaddingRight(),insets.bottom);
        }
        return false;
    }
}
