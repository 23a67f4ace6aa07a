/*
 * Draws one rounded bar per page of a ViewPager, filling the current page's bar with selectedColor
 * and the rest with unselectedColor. setViewPager registers internalListener on the pager and adds
 * a one-shot layout listener. That listener reads the page count (from the IndicatorCallback if
 * one is set, otherwise from the adapter), highlights the pager's current item and widens this
 * view to fit every bar. Afterwards onPageSelected updates currentPosition and redraws, and every
 * pager event is passed on to the optional pageListener. onMeasure fixes the height to the bar
 * thickness, and currentPosition survives view recreation through SavedState.
 */
package com.dorsaria.miinfm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.dorsaria.miinfm.R;

/**
 * Page indicator for a ViewPager, drawn as a row of rounded lines.
 */
public class LinePagerIndicator extends View {
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageListener;
    public IndicatorCallback callback;
    public float positionOffset;

    /**
     * setViewPager registers this on the pager; it updates this view and then passes each event on
     * to pageListener.
     */
    public final PageChangeListener internalListener = new PageChangeListener();
    public Paint paint;
    public int radius;
    public int dotWidth;
    public int dotGap;
    /**
     * Stays 0 until the layout listener runs, and onDraw draws nothing while it is 0.
     */
    public int count;
    /**
     * When a callback is set, this holds the bar index returned by mapPosition, not the raw pager
     * position.
     */
    public int currentPosition = 0;
    public int unselectedColor = 0xffcbcbcb;
    public int selectedColor;

    public LinePagerIndicator(Context context) {
        this(context, null);
    }

    public LinePagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinePagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotPageIndicator);

        final Resources appResource = getResources();
        final DisplayMetrics metrics = appResource.getDisplayMetrics();
        // Default corner radius is 2dp. The dpiRadius attribute overrides it when present.
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        radius = typedArray.getDimensionPixelSize(R.styleable.DotPageIndicator_dpiRadius, radius);
        // dotWidth is the bar thickness, and each bar is four times as long. Unlike the radius,
        // neither the thickness nor dotGap can be set by attributes.
        dotWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        dotGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

        unselectedColor = typedArray.getColor(R.styleable.DotPageIndicator_dpiLineColor, unselectedColor);
        // The default selected colour comes from the muse_color_blue colour resource.
        selectedColor = typedArray.getColor(R.styleable.DotPageIndicator_dpiLineColorSelected, getResources().getColor(R.color.muse_color_blue));

        typedArray.recycle();

        setBackgroundResource(android.R.color.transparent);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);

    }

    /**
     * callback and viewPager are read only when this listener fires, so the callback must be set
     * before the first layout pass after setViewPager.
     */
    public void addLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each call of addLayoutListener does this
                // work once. Below API 16 only the older removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                if (callback != null) {
                    count = callback.getCount();
                } else {
                    count = viewPager.getAdapter().getCount();
                }

                // The pager sends no onPageSelected for the item it starts on, so that item is
                // highlighted here.
                setCurrentPosition(viewPager.getCurrentItem());

                // Example: at density 2, dotWidth is 6 px and dotGap is 8 px. With 3 pages the
                // width is 6*4*3 + 8*2 = 88 px.
                int totalWidth = dotWidth * 4 * count + dotGap * (count - 1);
                // The cast requires this view to sit directly in a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
                params.width = totalWidth;
                setLayoutParams(params);

                postInvalidate();
            }
        });
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        if (count == 0) {
            return;
        }

        // Bar i starts at (dotWidth*4 + dotGap)*i. In the example above, bar 2 spans 64 to 88 px
        // and ends exactly at the width the layout listener set. A currentPosition that matches no
        // bar leaves every bar unselected.
        for (int i = 0; i <= count - 1; i++) {
            if ((currentPosition == i)) {
                // draw selected color
                paint.setColor(selectedColor);
            } else {
                paint.setColor(unselectedColor);
            }

            RectF oval = new RectF();
            oval.left = ((dotWidth * 4 + dotGap) * i);
            oval.top = 0;
            oval.right = oval.left + dotWidth * 4;
            oval.bottom = dotWidth;

            canvas.drawRoundRect(oval, radius, radius, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly one bar thickness. The width comes from the parent's
        // spec, which normally reflects the width the layout listener set.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dotWidth, MeasureSpec.EXACTLY));
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState below.
        final SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPosition = savedState.position;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.position = currentPosition;
        return savedState;
    }

    public void setCallback(final IndicatorCallback callback) {
        this.callback = callback;
    }

    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    /**
     * If the pager has no adapter, this throws before any listener is registered, because the
     * layout listener falls back to the adapter's count.
     */
    public void setViewPager(final ViewPager viewPager) {
        this.viewPager = viewPager;

        if (this.viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager.addOnPageChangeListener(internalListener);

        addLayoutListener();
    }

    private void setCurrentPosition(final int position) {
        if (this.callback != null) {
            this.currentPosition = this.callback.mapPosition(position);
        } else {
            this.currentPosition = position;
        }
    }

    /**
     * Carries currentPosition across recreation. The position is written after the superclass
     * state and read back in the same order.
     */
    public static class SavedState extends BaseSavedState {
        public int position;

        public SavedState(final Parcelable state) {
            super(state);
        }

        public SavedState(final Parcel in) {
            super(in);
            position = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
        }

        /**
         * Parcelable requires this creator so the framework can rebuild a SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(final int state) {
            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            LinePagerIndicator.this.positionOffset = positionOffset;

            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position) {
            // currentPosition is updated before forwarding, so pageListener already sees the new
            // highlight.
            setCurrentPosition(position);

            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }

            invalidate();
        }
    }

    /**
     * Lets the caller supply a bar count other than the adapter's and translate pager positions
     * into bar indices.
     */
    public interface IndicatorCallback {
        int getCount();

        int mapPosition(int position);
    }
}
