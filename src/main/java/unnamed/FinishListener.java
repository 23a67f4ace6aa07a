/*
 * One object serves as both the click and the cancel listener of a dialog, so every way of
 * dismissing it (any button, back key or touch outside) finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the scanner when the camera error dialog is confirmed or cancelled.
 */
public class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored; every button ends the activity the same way.
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
