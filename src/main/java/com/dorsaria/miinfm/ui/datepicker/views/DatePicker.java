/*
 * Draws and handles one month. year and month select the page, and firstColumn and daysInMonth
 * derive the layout from a Calendar set to the first day. onDraw and onCellTapped share one
 * mapping: index = firstColumn + day - 1, with column index % 7 and row 2 + index / 7. A down and
 * up in the same cell makes a tap; row 0 pages the month, and day rows mark a day and notify the
 * listener. The selection is kept as year, month and day, so it survives paging and is drawn only
 * on its own month.
 */
package com.dorsaria.miinfm.ui.datepicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import unnamed.DatePickerMode;

/**
 * A month grid drawn on one canvas: a title row "yyyy-M" with "<" and ">" to change the month, a
 * row of weekday names and six rows of days (weeks start on Sunday). In SINGLE mode a tap on a day
 * marks it and reports it as "yyyy-M-d" (unpadded).
 */
public class DatePicker extends View {

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    /**
     * Measuring and hit-testing both divide the height by this; a month spread over six weeks
     * needs all six day rows.
     */
    private static final int ROWS = 8;  // title, weekdays, six weeks
    private static final int SELECTED_COLOR = 0xFF3A8EF6;

    public int year;
    /** 1-12 */
    public int month;
    /**
     * Only SINGLE reacts to taps on days; in any other mode they do nothing.
     */
    public DatePickerMode mode = DatePickerMode.SINGLE;
    public OnDatePickedListener listener;

    /** The marked day, or 0 when nothing is marked. */
    public int selectedYear;
    public int selectedMonth;
    public int selectedDay;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Short localized weekday names, Sunday first.
     */
    private final String[] weekdays = new String[7];
    private final float rowHeight;
    private float downX;
    private float downY;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Preferred height of one row (40 dp); drawing and hit-testing use the measured height
        // through rowHeightNow.
        rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        selectedPaint.setColor(SELECTED_COLOR);

        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // Calendar.SUNDAY is 1
            weekdays[i] = names[Calendar.SUNDAY + i];
        }

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based; the field stores 1-12.
        month = calendar.get(Calendar.MONTH) + 1;
    }

    /** Shows the given month (1-12). */
    public void setDate(int year, int month) {
        // The selection is left as it is and is drawn again only when its month is shown.
        this.year = year;
        this.month = month;
        invalidate();
    }

    public void setMode(DatePickerMode mode) {
        this.mode = mode;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        this.listener = listener;
    }

    public void clearSelection() {
        selectedYear = 0;
        selectedMonth = 0;
        selectedDay = 0;
        invalidate();
    }

    private Calendar firstOfMonth() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time of day and the other fields, so only the year, the month and day
        // 1 define the date.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar;
    }

    /** Column (0 = Sunday) of the month's first day. */
    private int firstColumn() {
        // Example: a month starting on a Wednesday (DAY_OF_WEEK 4) gives column 3.
        return firstOfMonth().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int daysInMonth() {
        // Follows the calendar, so February gives 29 in a leap year and 28 otherwise.
        return firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private void changeMonth(int delta) {
        Calendar calendar = firstOfMonth();
        // Calendar rolls the year, so month 12 plus 1 gives month 1 of the next year.
        calendar.add(Calendar.MONTH, delta);
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Asks for eight 40 dp rows plus padding; resolveSize lets an exact or smaller parent size
        // win, and rowHeightNow then divides that height among the rows.
        int height = resolveSize((int) (rowHeight * ROWS) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    private float rowHeightNow() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) ROWS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellWidth();
        float row = rowHeightNow();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Offset from a row's top that centres the text box in the row; ascent is negative, so the
        // text's height above the baseline is added.
        float baseline = (row - textPaint.ascent() - textPaint.descent()) / 2;

        canvas.drawText("<", left + cell / 2, top + baseline, textPaint);
        // The title sits in the middle of column 3, between the arrows in columns 0 and 6.
        canvas.drawText(year + "-" + month, left + cell * 3.5f, top + baseline, textPaint);
        canvas.drawText(">", left + cell * 6.5f, top + baseline, textPaint);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekdays[i], left + cell * (i + 0.5f), top + row + baseline, textPaint);
        }

        int first = firstColumn();
        int days = daysInMonth();
        for (int day = 1; day <= days; day++) {
            // Example: with first column 3, day 10 gives index 12, so column 5 and row 2 + 1 = 3.
            int index = first + day - 1;
            float cx = left + cell * (index % 7 + 0.5f);
            float rowTop = top + row * (2 + index / 7);
            if (year == selectedYear && month == selectedMonth && day == selectedDay) {
                // The radius is 42% of the smaller cell side, so the circle stays inside its cell.
                canvas.drawCircle(cx, rowTop + row / 2, Math.min(cell, row) * 0.42f, selectedPaint);
            }
            canvas.drawText(String.valueOf(day), cx, rowTop + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a tap counts: the finger must lift in the cell where it went down.
                int column = cellColumn(event.getX());
                int row = cellRow(event.getY());
                // Columns are clamped to 0-6 but rows are not; a lift outside the view counts only
                // if it maps to the same row as the down.
                if (column == cellColumn(downX) && row == cellRow(downY)) {
                    onCellTapped(row, column);
                    // Lets accessibility and any OnClickListener see the tap after the picker has
                    // handled it.
                    performClick();
                }
                return true;
        }
        // Moves and cancels go to View's default handling.
        return super.onTouchEvent(event);
    }

    private int cellColumn(float x) {
        return Math.max(0, Math.min(6, (int) ((x - getPaddingLeft()) / cellWidth())));
    }

    private int cellRow(float y) {
        // Uses floor rather than a cast, so a point above the top padding gives a negative row
        // that matches no cell.
        return (int) Math.floor((y - getPaddingTop()) / rowHeightNow());
    }

    private void onCellTapped(int row, int column) {
        if (row == 0) {
            if (column == 0) {
                changeMonth(-1);
            } else if (column == 6) {
                changeMonth(1);
            }
            return;
        }
        if (row < 2 || row >= ROWS) {
            return;
        }
        // Inverse of the drawing index. Example: row 3, column 5 and first column 3 give 7 + 5 - 3
        // + 1 = 10.
        int day = (row - 2) * 7 + column - firstColumn() + 1;
        // Cells before day 1 or after the last day are blank and ignored.
        if (day < 1 || day > daysInMonth()) {
            return;
        }
        if (mode == DatePickerMode.SINGLE) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            invalidate();
            if (listener != null) {
                listener.onDatePicked(year + "-" + month + "-" + day);
            }
        }
    }
}
