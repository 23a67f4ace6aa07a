/*
 * Moves this layout up by the system window's bottom inset, applied as a bottom margin in its
 * RelativeLayout.LayoutParams. Returning false leaves the insets unconsumed for other views.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PopupDialogLayout extends RelativeLayout {

    public PopupDialogLayout(Context context) {
        super(context);
    }

    public PopupDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupDialogLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fitSystemWindows(Rect insets){
        if(insets != null){
            // LayoutParams here is RelativeLayout's nested type, so the parent must supply that
            // kind.
            LayoutParams params = (LayoutParams)getLayoutParams();
            params.bottomMargin = insets.bottom;
            setLayoutParams(params);
        }
        return false;
    }
}
