/*
 * Schedules finishTask on a main-looper handler and pushes it back on every onActivity() call.
 * onPause and shutdown cancel it, and onResume schedules a full delay again. Every call removes
 * the task before posting, so at most one finish is ever pending.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Closes the scanner after five minutes without a decode, so the camera is not left running.
 */
public class InactivityTimer {
    private static final String TAG = "InactivityTimer";

    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Finishing activity due to inactivity");
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the countdown again from five minutes.
     */
    public void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finishTask);
    }

    public void onResume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}
