/*
 * BaseViewAnimator drives the steps: onStart places the view one height lower and transparent
 * before showing it, apply brings both back as fraction reaches 1, and onEnd pins the final state.
 */
package unnamed;

import android.view.View;

/**
 * Shows the target: it becomes VISIBLE at once and slides up from its own height while fading in.
 */
public class ExpandAnimator extends BaseViewAnimator {

    public ExpandAnimator(View target) {
        super(target);
    }

    @Override
    protected void onStart() {
        target.setAlpha(0f);
        // A view that was GONE may still report height 0 here, so it can start without any offset.
        target.setTranslationY(target.getHeight());
        target.setVisibility(View.VISIBLE);
    }

    @Override
    protected void apply(float fraction) {
        // The height is read every frame: a view that was GONE gets its size only after the first layout.
        target.setAlpha(fraction);
        target.setTranslationY((1f - fraction) * target.getHeight());
    }

    @Override
    protected void onEnd() {
        target.setAlpha(1f);
        target.setTranslationY(0f);
        target.setVisibility(View.VISIBLE);
    }
}
