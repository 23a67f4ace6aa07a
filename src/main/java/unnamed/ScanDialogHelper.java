/*
 * Only passes the dialog view on to CollapseAnimator, which supplies all of the animation.
 */
package unnamed;

import android.view.View;

/**
 * Takes the result dialog away so scanning is in front again: the dialog slides down, fades out
 * and ends GONE. CaptureActivity builds one but nothing shows it yet.
 */
public class ScanDialogHelper extends CollapseAnimator {

    public ScanDialogHelper(View dialog) {
        super(dialog);
    }
}
