/*
 * An EditText that shows its text as one character per box, for a number of boxes given by the
 * cilFigures attribute or setFigures, with 4 as the default. Each edit runs the TextWatcher
 * callbacks, which update textLength, ask for a redraw, tell the listener and cut text longer than
 * figures back to figures characters. onMeasure works out the gap between boxes and shrinks the
 * text size until a glyph fits a box. onDraw then uses that gap to place the boxes and centre one
 * character in each. The cursor is hidden, the selection is kept at the end, and a touch focuses
 * the view and opens the soft keyboard.
 */
package com.dorsaria.miinfm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.dorsaria.miinfm.R;

@SuppressLint("AppCompatCustomView")
public class CodeInputLayout extends EditText implements TextWatcher {

    /**
     * Drawn only for the box at index textLength, the next one to fill; normalDrawable is used for
     * every other box.
     */
    public Drawable selectedDrawable;
    public Drawable normalDrawable;
    /**
     * Number of boxes, which is also the most characters the text may keep.
     */
    public int figures;
    public int textLength;
    public TextChangeListener listener;
    /**
     * Box size in pixels; onDraw subtracts the view's padding from these before placing boxes.
     */
    public int eachWidth;
    public int eachHeight;
    /**
     * Space between boxes, written by onMeasure and read by onDraw.
     */
    public int gap;

    public CodeInputLayout(Context context) {
        this(context, null);
    }

    public CodeInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read first so figures and box sizes are set before any measure. The
     * transparent background leaves only the box drawables visible. The view registers itself as
     * its own TextWatcher, so the three callbacks below run on every edit.
     */
    public CodeInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textLength = 0;
        readAttributes(attrs);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        normalDrawable = getResources().getDrawable(R.drawable.bg_code_input);
        selectedDrawable = getResources().getDrawable(R.drawable.bg_code_input_selected);
        setFocusable(true);
        setFocusableInTouchMode(true);
        addTextChangedListener(this);
    }

    /**
     * Width of the default display in pixels, used by onMeasure when no usable width is given.
     */
    public final int getScreenWidth(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * Text longer than figures is cut back here. The delete fires the watcher again with the
     * shorter text. For example, with 4 figures, pasting "12345" gives length 5, which is cut to
     * "1234", and the second pass sees length 4 and reports the input as full.
     */
    @Override
    public void afterTextChanged(Editable s) {

        textLength = getText().length();
        postInvalidate();
        if (getText().length() == figures && listener != null) {
            listener.onInputFull(getText());


        } else if (getText().length() > figures) {
            getText().delete(figures, getText().length());
        }
    }

    /**
     * getDimension returns pixels, truncated to int here. The defaults come from dimension
     * resources, and the array is recycled once read.
     */
    public final void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CodeInputLayout);
        figures = typedArray.getInteger(R.styleable.CodeInputLayout_cilFigures, 4);
        eachWidth = (int) typedArray.getDimension(R.styleable.CodeInputLayout_cilBoxWidth, getResources().getDimensionPixelSize(R.dimen.code_input_each_width));
        eachHeight = (int) typedArray.getDimension(R.styleable.CodeInputLayout_cilBoxHeight, getResources().getDimensionPixelSize(R.dimen.code_input_each_height));
        typedArray.recycle();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        textLength = getText().length();
        postInvalidate();
    }

    public void showSoftKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    /**
     * super.onDraw is not called, so EditText's own text rendering is replaced by the boxes and
     * characters drawn here.
     */
    @Override
    public void onDraw(Canvas canvas) {
        textLength = getText().length();
        int itemWidth = eachWidth - getPaddingLeft() - getPaddingRight();
        int itemHeight = eachHeight - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < figures; i++) {
            canvas.save();
            int left;
            // Boxes from index 4 on are moved right by half a box, which leaves a wider break
            // after the fourth. For example, with itemWidth 180 and gap 20, box 3 starts at 600
            // and box 4 at 720 + 80 + 90 = 890.
            if (i < 4) {
                left = i * itemWidth + gap * i;
            } else {
                left = i * itemWidth + gap * i + itemWidth / 2;
            }
            Rect bound = new Rect(left, 0, left + itemWidth, itemHeight);
            normalDrawable.setBounds(bound);
            selectedDrawable.setBounds(bound);
            // Once the text is full, textLength equals figures, so no box is highlighted.
            if (i == textLength) {
                selectedDrawable.draw(canvas);

            } else {
                normalDrawable.draw(canvas);
            }
            canvas.restore();
        }


        String text = getText().toString();
        TextPaint paint = getPaint();
        for (int i = 0; i < text.length(); i++) {
            canvas.save();


            // Same placement as the boxes, so each character lands in its own box.
            int left;
            if (i < 4) {
                left = i * itemWidth + gap * i;
            } else {
                left = i * itemWidth + gap * i + itemWidth / 2;
            }
            // With CENTER alignment, x is the horizontal middle of the box.
            float x = left + itemWidth / 2;

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(getCurrentTextColor());

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Baseline that centres the line vertically; fontMetrics.top is negative. For example,
            // itemHeight 100, top -30 and bottom 8 give (100 - 8 - 30) / 2 + 30 = 61, so the text
            // spans 31 to 69.
            float y = (itemHeight - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An exact width other than 0 is kept; in every other case the screen width is used.
        if (widthMode == MeasureSpec.EXACTLY) {
            if (widthSize == 0) {
                widthSize = getScreenWidth(getContext());
            }
        } else {
            widthSize = getScreenWidth(getContext());
        }
        int leftSpace = widthSize - eachWidth * figures - (figures > 4 ? eachWidth / 2 : 0);
        // The width left after the boxes is spread over figures - 1 gaps. Width 1080, eachWidth
        // 200 and 4 figures leave 280, so gap is 93. From 5 figures on, half a box is kept back
        // for the offset onDraw gives boxes from index 4.
        gap = leftSpace / (figures - 1);
        TextPaint paint = getPaint();
        // The width of "M" is used as the test of whether a wide glyph fits a box.
        float charWidth = paint.measureText("M");

        int textSize = (int) getTextSize();
        boolean needAssignment = false;
        if (eachWidth > 0) {
            // Lowers the size one pixel at a time, and stops at 1. For example, with a box 40 wide
            // and "M" 46 wide at size 48, the loop runs until "M" measures 40 or less.
            while (charWidth > eachWidth) {
                textSize--;
                paint.setTextSize(textSize);
                needAssignment = true;
                charWidth = paint.measureText("M");
                if (textSize == 1) {
                    break;
                }
            }
        }
        // The shrunken size is stored on the view only when it changed, so later draws use it.
        if (needAssignment) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int textHeight = (int) (fontMetrics.bottom - fontMetrics.top);
        // Height is the taller of one box and one line of text; the width is the one chosen above.
        int height = Math.max(eachHeight, textHeight);


        setMeasuredDimension(widthSize, height);
    }

    /**
     * Moving the selection back to the end means characters are only added or removed at the end,
     * matching the box order.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        setSelection(getText().length());
    }

    @Override
    public final void setCursorVisible(boolean visible) {
        super.setCursorVisible(false);
    }

    /**
     * The listener gets onInputChanged on every change, and also onInputFull whenever the length
     * equals figures.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        textLength = getText().length();
        postInvalidate();
        if (listener != null) {
            listener.onInputChanged(getText(), start, lengthBefore, lengthAfter);
            if (getText().length() == figures) {
                listener.onInputFull(getText());
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN focuses the view, moves the caret to the end and opens the keyboard.
            // Returning false means this view is not given the rest of that gesture; other actions
            // go to the superclass.
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                setSelection(getText().length());
                showSoftKeyboard(getContext());
                return false;
        }
        return super.onTouchEvent(event);
    }

    public void setFigures(int figures) {
        // gap is only recomputed in onMeasure, so a new layout pass is requested.
        this.figures = figures;
        requestLayout();
        postInvalidate();
    }

    public void setOnChangedListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public interface TextChangeListener {
        void onInputChanged(CharSequence s, int start, int before, int count);

        void onInputFull(CharSequence s);
    }
}
