/*
 * Callbacks that BaseViewAnimator.start invokes around each run, passing the animator itself.
 */
package unnamed;

/**
 * Told when an {@link BaseViewAnimator} starts and when it has finished (or was cut short).
 */
public interface AnimationListener {

    void onAnimationStart(BaseViewAnimator animator);

    void onAnimationEnd(BaseViewAnimator animator);
}
