/*
 * Draws a full-size rectangle in baseColor and then a left part in indicatorColor, covering
 * progress/maxProgress of the width. maxProgress comes from the mpbSteps attribute, defaulting to
 * getDefaultMaxProgress. progress starts at 1 and changes through setProgress, which redraws.
 * maxProgress and both colours are saved in a Bundle and restored from it.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.dorsaria.miinfm.R;

/**
 * Progress bar with extract accent to easily style
 *
 */
public class MuseProgressBar extends View {

    /**
     * Default indicator colour when mpbIndicatorColor is absent.
     */
    public final int lightColor = Color.rgb(240, 240, 240);

    /**
     * Default base colour when mpbBaseColor is absent.
     */
    public final int darkColor = Color.rgb(58, 58, 58);

    public Paint paint;

    public int baseColor;

    public int indicatorColor;

    public int progress;

    public int maxProgress;

    public MuseProgressBar(Context context){
        this(context,null);
    }

    public MuseProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MuseProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MuseProgressBar, defStyle, 0);

        applyAttributes(a);

        a.recycle();

        setWillNotDraw(false);
        initPaint();
    }

    public void applyAttributes(TypedArray a){
        baseColor = a.getColor(R.styleable.MuseProgressBar_mpbBaseColor, darkColor);
        indicatorColor = a.getColor(R.styleable.MuseProgressBar_mpbIndicatorColor, lightColor);

        maxProgress = a.getInt(R.styleable.MuseProgressBar_mpbSteps, getDefaultMaxProgress());
        // Starting at 1 means the bar is never empty at first: with 4 steps a quarter is filled.
        progress = 1;
    }

    public void initPaint(){
        paint = new Paint();
        paint.setColor(darkColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        paint.setColor(baseColor);
        canvas.drawRect(new Rect(0,0,width,height), paint);

        paint.setColor(indicatorColor);
        // Multiplying before dividing keeps integer precision. Example: width 400, progress 1,
        // maxProgress 4 gives 400*1/4 = 100 px; dividing first would give 1/4 = 0.
        canvas.drawRect(new Rect(0,0,width * progress/maxProgress,height), paint);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState carries these keys; any other state goes straight
        // to the superclass.
        if(state instanceof Bundle){
            Bundle savedState = (Bundle)state;
            maxProgress = savedState.getInt("progresses");
            baseColor = savedState.getInt("color_base");
            indicatorColor = savedState.getInt("color_indicator");
            // A new Paint is fine here because onDraw sets both colours before each rectangle.
            initPaint();
            super.onRestoreInstanceState(savedState.getParcelable("saved_instance"));
        }else{
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        state.putParcelable("saved_instance", superState);
        // These keys must match the ones read in onRestoreInstanceState.
        state.putInt("progresses", maxProgress);
        state.putInt("color_base", baseColor);
        state.putInt("color_indicator", indicatorColor);
        return state;
    }

    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

    public int getDefaultMaxProgress(){
        return 4;
    }
}
