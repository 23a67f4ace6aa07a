/*
 * Serializable so it can travel as an Intent extra. The public fields default to beep on,
 * vibration on and a white frame, and the getters only read them.
 */
package unnamed;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Scanner settings. CaptureActivity reads it from the "zxingConfig" extra, or makes a default one.
 */
public class ZxingConfig implements Serializable {

    /**
     * Beep when a code is found.
     */
    public boolean playBeep = true;
    /**
     * Vibrate when a code is found.
     */
    public boolean shake = true;
    /**
     * Colour of the viewfinder frame.
     */
    public int frameLineColor = Color.WHITE;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public int getFrameLineColor() {
        return frameLineColor;
    }
}
