/*
 * BaseViewAnimator drives the three steps: onStart resets the view to fully shown, apply maps
 * fraction 0 to 1 onto alpha and offset, and onEnd leaves it hidden but reset.
 */
package unnamed;

import android.view.View;

/**
 * Hides the target: it slides down by its own height while fading out, then takes the hidden
 * visibility (GONE unless set otherwise) and gets its alpha and position back.
 */
public class CollapseAnimator extends BaseViewAnimator {

    public CollapseAnimator(View target) {
        super(target);
    }

    @Override
    protected void onStart() {
        target.setAlpha(1f);
        target.setTranslationY(0f);
    }

    @Override
    protected void apply(float fraction) {
        target.setAlpha(1f - fraction);
        // Example: at fraction 0.5 on a 200-pixel-high view, alpha is 0.5 and the view sits 100
        // pixels lower.
        target.setTranslationY(fraction * target.getHeight());
    }

    @Override
    protected void onEnd() {
        target.setVisibility(hiddenVisibility);
        target.setAlpha(1f);
        target.setTranslationY(0f);
    }
}
