/*
 * Gives the base animator a 250 ms duration and supplies the three hooks this subclass overrides.
 * onStart hides the view at 80% size, apply maps each fraction to alpha and scale, and onEnd pins
 * the final values.
 */
package unnamed;

import android.view.View;

/**
 * Pops up the scanner's result dialog: it becomes VISIBLE, fades in and grows from 80% to full
 * size. The listener hears the start and the end.
 */
public class ResultDialogHelper extends BaseViewAnimator {

    private static final float START_SCALE = 0.8f;

    public ResultDialogHelper(View dialog) {
        super(dialog);
        setDuration(250);
    }

    public void show() {
        start();
    }

    @Override
    protected void onStart() {
        target.setAlpha(0f);
        target.setScaleX(START_SCALE);
        target.setScaleY(START_SCALE);
        target.setVisibility(View.VISIBLE);
    }

    @Override
    protected void apply(float fraction) {
        // The mapping is linear: fraction 0 gives scale 0.8 and alpha 0, fraction 0.5 gives scale
        // 0.9 and alpha 0.5, and fraction 1 gives scale 1 and alpha 1.
        float scale = START_SCALE + (1f - START_SCALE) * fraction;
        target.setAlpha(fraction);
        target.setScaleX(scale);
        target.setScaleY(scale);
    }

    @Override
    protected void onEnd() {
        // Exact end values are set here so the dialog finishes fully opaque at full size, whatever
        // fraction was last applied.
        target.setAlpha(1f);
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setVisibility(View.VISIBLE);
    }
}
