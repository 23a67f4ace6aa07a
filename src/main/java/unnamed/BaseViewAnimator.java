/*
 * start drives a subclass through one run. onStart sets the view up, apply is called with the
 * decelerated fraction on each frame, and onEnd plus the listener's end callback follow when the
 * animator stops. Only one ValueAnimator is kept, and starting again cancels the running one
 * first.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Common base of ExpandAnimator and CollapseAnimator: runs one ValueAnimator from 0 to 1 over the
 * duration (milliseconds) and lets the subclass map the fraction onto the target view.
 */
public abstract class BaseViewAnimator {
    public static final long DEFAULT_DURATION = 300;

    public View target;
    public long duration = DEFAULT_DURATION;
    public AnimationListener listener;
    public int hiddenVisibility = View.GONE;

    private ValueAnimator animator;

    public BaseViewAnimator(View target) {
        this.target = target;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setHiddenVisibility(int visibility) {
        this.hiddenVisibility = visibility;
    }

    public void start() {
        if (animator != null) {
            // Cancelling makes the old run's onAnimationEnd fire, so its onEnd and its listener
            // callback come before the new onStart.
            animator.cancel();
        }
        onStart();
        if (listener != null) {
            listener.onAnimationStart(this);
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedFraction returns the interpolated value, so apply follows the
                // decelerating curve from 0 to 1.
                apply(animation.getAnimatedFraction());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the reference only while it still points at this run, so a newer run's
                // animator is never dropped.
                if (animator == animation) {
                    animator = null;
                }
                onEnd();
                if (listener != null) {
                    listener.onAnimationEnd(BaseViewAnimator.this);
                }
            }
        });
        animator.start();
    }

    /** Puts the target into its starting state before the first frame. */
    protected abstract void onStart();

    /** Draws one frame; fraction runs from 0 to 1. */
    protected abstract void apply(float fraction);

    /** Puts the target into its final state. */
    protected abstract void onEnd();
}
