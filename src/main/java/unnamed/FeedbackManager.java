/*
 * Holds the scanner's beep and vibrate preferences. refresh() combines playBeep with the ringer
 * mode into beepAllowed, and close() clears it, so beepAllowed stays false until the next
 * refresh().
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Keeps the scanner's beep and vibration settings. refresh() works out whether a beep may sound
 * now: not while the phone is silent or on vibrate. Nothing in the decode path asks for the
 * feedback yet.
 */
public class FeedbackManager {

    public final Activity activity;
    public boolean playBeep;
    public boolean vibrate;
    /**
     * playBeep, allowed by the current ringer mode. Set by refresh(), cleared by close().
     */
    public boolean beepAllowed;

    public FeedbackManager(Activity activity) {
        this.activity = activity;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void refresh() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is read on each refresh, so a change made in between takes effect at the
        // next call; vibrate is stored but not used here.
        beepAllowed = playBeep && audioManager != null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (beepAllowed) {
            // 扫码时音量键调节媒体音量（提示音走媒体流）
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    public void close() {
        beepAllowed = false;
    }
}
