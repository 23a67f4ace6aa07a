/*
 * Decides for each gesture whether the child scrolls or is dragged. onInterceptTouchEvent records
 * the down position and takes over once startPull sees movement past the touch slop toward an edge
 * the child cannot scroll; onTouchEvent then moves the child and reports the pulled distance. On
 * release, the distance chooses between a refresh, which parks the child at half the trigger
 * distance and locks out touches through refreshing, and a slide back. animateChildTo owns the
 * only running animation and keeps reporting the distance while the child moves.
 */
package com.dorsaria.miinfm.refreshui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps one scrolling child (the record list). A drag that the child cannot follow moves the
 * child instead, at half the finger's speed: upwards past the end of the list asks for the next
 * page (onRefresh(false)), downwards at the top asks for the first page again (onRefresh(true)).
 * Released beyond the trigger distance, the child stays pulled out until finishRefresh().
 */
public class RefreshView extends FrameLayout {

    /**
     * onPull gets the finger distance in pixels, which is twice the child's offset, also during
     * animations; onRefresh gets true for a pull at the top.
     */
    public interface RefreshListener {
        void onPull(float distance);

        void onRefresh(boolean firstTime);
    }

    private static final int NONE = 0;
    private static final int PULL_UP = 1;    // past the end: next page
    private static final int PULL_DOWN = 2;  // at the top: first page

    public RefreshListener listener;
    /**
     * While true, both touch handlers ignore gestures entirely, so the parked child cannot be
     * dragged until finishRefresh clears it.
     */
    public boolean refreshing = false;

    private final int touchSlop;
    /**
     * 48 dp in pixels; at density 3 this is 144 px of finger travel, that is 72 px of child
     * offset.
     */
    private final float triggerDistance;
    /**
     * Y where the gesture started; it is moved to the finger's position once a pull begins, so
     * distances count from there.
     */
    private float downY;
    private int pullMode = NONE;
    private ValueAnimator backAnimator;

    public RefreshView(Context context) {
        this(context, null);
    }

    public RefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a refresh: the child slides back into place. Harmless when none is running. */
    public void finishRefresh() {
        refreshing = false;
        animateChildTo(0f);
    }

    private View target() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** True once a drag goes where the child cannot scroll; from then on the drag is ours. */
    private boolean startPull(View target, MotionEvent ev) {
        float dy = ev.getY() - downY;
        // canScrollVertically(1) false means the child is at its end. A drag up (negative dy)
        // beyond the slop there becomes a next-page pull; the branch below mirrors this at the
        // top.
        if (dy < -touchSlop && !target.canScrollVertically(1)) {
            pullMode = PULL_UP;
        } else if (dy > touchSlop && !target.canScrollVertically(-1)) {
            pullMode = PULL_DOWN;
        }
        if (pullMode != NONE) {
            // Start from where the finger is now, so the child does not jump by the slop.
            downY = ev.getY();
            cancelBackAnimation();
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = target();
        // While refreshing nothing is intercepted, so the child scrolls normally under its parked
        // offset.
        if (target == null || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new gesture starts with no pull mode, so a half-finished pull never
                // carries over.
                downY = ev.getY();
                pullMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture from the child and routes it to
                // onTouchEvent.
                return startPull(target, ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View target = target();
        if (target == null || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                downY = event.getY();
                pullMode = NONE;
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A touch that began on empty space is still checked for a pull here; the move
                // that starts one does not move the child yet.
                if (pullMode == NONE) {
                    startPull(target, event);
                    return true;
                }
                float dy = event.getY() - downY;
                // Clamped at zero, so dragging back past the start leaves the child in place
                // instead of pulling it the other way. Example: a pull down with dy 100 moves the
                // child 50 px and reports 100.
                float distance = pullMode == PULL_UP ? Math.max(0f, -dy) : Math.max(0f, dy);
                target.setTranslationY(pullMode == PULL_UP ? -distance / 2 : distance / 2);
                if (listener != null) {
                    listener.onPull(distance);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (pullMode == NONE) {
                    return true;
                }
                // Recovered from the offset rather than from the last event, and doubled to undo
                // the half-speed mapping.
                float distance = Math.abs(target.getTranslationY()) * 2;
                boolean firstTime = pullMode == PULL_DOWN;
                pullMode = NONE;
                // Example at density 3: a release after 150 px of travel (offset 75) passes 144
                // and parks the child at +72 or -72 px by direction; one after 100 px slides back.
                if (distance >= triggerDistance) {
                    refreshing = true;
                    animateChildTo(firstTime ? triggerDistance / 2 : -triggerDistance / 2);
                    if (listener != null) {
                        listener.onRefresh(firstTime);
                    }
                } else {
                    animateChildTo(0f);
                }
                return true;
            }
            // A cancelled gesture never refreshes; the child only returns to rest.
            case MotionEvent.ACTION_CANCEL:
                pullMode = NONE;
                animateChildTo(0f);
                return true;
        }
        // Other actions, such as extra pointers, are consumed without effect.
        return true;
    }

    private void cancelBackAnimation() {
        if (backAnimator != null) {
            backAnimator.cancel();
            backAnimator = null;
        }
    }

    private void animateChildTo(float translationY) {
        final View target = target();
        if (target == null) {
            return;
        }
        cancelBackAnimation();
        // Already in place: no animator is created and backAnimator stays null.
        if (target.getTranslationY() == translationY) {
            return;
        }
        // Starts from the current offset, so a child left mid-way by a cancelled animation
        // continues without a jump.
        backAnimator = ValueAnimator.ofFloat(target.getTranslationY(), translationY);
        backAnimator.setDuration(200);
        backAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float y = (float) animation.getAnimatedValue();
                target.setTranslationY(y);
                // The rows move on screen, so their blurred backgrounds are cut again.
                if (listener != null) {
                    listener.onPull(Math.abs(y) * 2);
                }
            }
        });
        backAnimator.start();
    }
}
