/*
 * Shared helpers for the app's screens. The main one is a frosted-glass pipeline: blur() turns one
 * screen capture into a blurred bitmap, and setBlurBackground or applyBlurBackgroundWithMask then
 * crop the part behind each view from that same bitmap. Cropping scales window positions by the
 * bitmap's width over the content view's width, so either output size of blur() can be cropped.
 * The remaining methods are small lookups: location status, greeting by hour, gender label,
 * version name, relative time text, dp to px and screen width.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.dorsaria.miinfm.R;

import java.util.Calendar;
import java.util.Locale;

public class CommonUtils {
    private static final String TAG = "CommonUtils";

    /** The capture is shrunk by this factor before blurring; the shrink itself already smooths. */
    private static final int BLUR_SCALE = 8;
    /**
     * Box radius in pixels of the shrunk copy; each pass averages 2 * 2 + 1 = 5 samples along each
     * axis.
     */
    private static final int BLUR_RADIUS = 2;

    /**
     * Blurs a screen capture: block-average it down by BLUR_SCALE, box-blur the small copy twice,
     * and, when fullSize is true, stretch it back (bilinear) to the capture's size so views can crop
     * the part behind them by their window position. The mask, if any, is drawn over the result.
     */
    public static Bitmap blur(Bitmap capture, Drawable mask, boolean fullSize) {
        int width = capture.getWidth();
        int height = capture.getHeight();
        // Integer division, so a capture smaller than BLUR_SCALE still gets one row or column.
        // Example: a 1080 x 1920 capture shrinks to 135 x 240.
        int sw = Math.max(1, width / BLUR_SCALE);
        int sh = Math.max(1, height / BLUR_SCALE);

        int[] src = new int[width * height];
        capture.getPixels(src, 0, width, 0, 0, width, height);

        // Block average down
        int[] small = new int[sw * sh];
        for (int y = 0; y < sh; y++) {
            // Block edges are spread proportionally, so when the size is not a multiple of sh the
            // leftover pixels are shared out among blocks. The max keeps each block at least one
            // pixel tall, so n is never zero.
            int y0 = y * height / sh;
            int y1 = Math.max(y0 + 1, (y + 1) * height / sh);
            for (int x = 0; x < sw; x++) {
                int x0 = x * width / sw;
                int x1 = Math.max(x0 + 1, (x + 1) * width / sw);
                // The sums are long so a large block cannot overflow. Alpha is read with an
                // unsigned shift because it sits in the sign bit.
                long a = 0, r = 0, g = 0, b = 0;
                for (int yy = y0; yy < y1; yy++) {
                    int row = yy * width;
                    for (int xx = x0; xx < x1; xx++) {
                        int c = src[row + xx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                }
                int n = (y1 - y0) * (x1 - x0);
                // Each channel average fits in eight bits, so the four ORed fields do not overlap.
                small[y * sw + x] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }

        int[] tmp = new int[sw * sh];
        // Each pass is horizontal then vertical: tmp takes the row result, and the column pass
        // writes back into small. Repeating a box blur moves it closer to a smooth, bell-shaped
        // falloff.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(small, tmp, sw, sh, BLUR_RADIUS, true);
            boxBlur(tmp, small, sw, sh, BLUR_RADIUS, false);
        }

        Bitmap result;
        if (fullSize) {
            // The capture's pixel array is reused as output instead of allocating a second
            // full-size buffer; src is not read again after the shrink.
            int[] out = src;
            for (int y = 0; y < height; y++) {
                // Pixel centres are mapped onto the small grid and clamped to it, so the edge rows
                // repeat the border sample. Example: height 1920, sh 240, y 100 gives 100.5 * 240
                // / 1920 - 0.5 = 12.0625, which blends rows 12 and 13 with weight 0.0625 on row
                // 13.
                float fy = Math.max(0f, Math.min(sh - 1f, (y + 0.5f) * sh / height - 0.5f));
                int y0 = (int) fy;
                int y1 = Math.min(sh - 1, y0 + 1);
                float wy = fy - y0;
                for (int x = 0; x < width; x++) {
                    float fx = Math.max(0f, Math.min(sw - 1f, (x + 0.5f) * sw / width - 0.5f));
                    int x0 = (int) fx;
                    int x1 = Math.min(sw - 1, x0 + 1);
                    float wx = fx - x0;
                    out[y * width + x] = bilinear(small[y0 * sw + x0], small[y0 * sw + x1],
                            small[y1 * sw + x0], small[y1 * sw + x1], wx, wy);
                }
            }
            // The pixels go into a new ARGB_8888 bitmap; the capture passed in is only read.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(out, 0, width, 0, 0, width, height);
        } else {
            result = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            result.setPixels(small, 0, sw, 0, 0, sw, sh);
        }

        if (mask != null) {
            // The mask is drawn after the blur and across the whole result, so it stays sharp.
            Canvas canvas = new Canvas(result);
            mask.setBounds(0, 0, result.getWidth(), result.getHeight());
            mask.draw(canvas);
        }
        return result;
    }

    // One box-blur pass along rows (horizontal) or columns, with a running sum and clamped edges.
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int len = horizontal ? w : h;
        int lines = horizontal ? h : w;
        // Sums are always divided by the full window size, even at the edges, because positions
        // out of range are clamped to the edge pixel and counted again.
        int div = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // int sums are enough, since each channel's sum is at most div * 255.
            int a = 0, r = 0, g = 0, b = 0;
            // Fills the first window, centred on position 0. With radius 2 it holds the edge pixel
            // three times, then pixels 1 and 2.
            for (int i = -radius; i <= radius; i++) {
                int c = in[index(line, Math.max(0, Math.min(len - 1, i)), w, horizontal)];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Writes the window for position i, then slides it: the pixel at i - radius leaves
                // and the one at i + radius + 1 enters, both clamped. Each step therefore costs
                // the same whatever the radius.
                out[index(line, i, w, horizontal)] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                int cOut = in[index(line, Math.max(0, i - radius), w, horizontal)];
                int cIn = in[index(line, Math.min(len - 1, i + radius + 1), w, horizontal)];
                a += (cIn >>> 24) - (cOut >>> 24);
                r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Turns a position along a row or column into a flat index; for columns, line is the x and
        // i is the y.
        return horizontal ? line * w + i : i * w + line;
    }

    private static int bilinear(int c00, int c10, int c01, int c11, float wx, float wy) {
        int result = 0;
        // Handles the four 8-bit channels in turn, from blue at shift 0 to alpha at 24; the
        // unsigned shift keeps alpha from sign-extending.
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((c00 >>> shift) & 0xff) * (1 - wx) + ((c10 >>> shift) & 0xff) * wx;
            float bottom = ((c01 >>> shift) & 0xff) * (1 - wx) + ((c11 >>> shift) & 0xff) * wx;
            // Adding 0.5 rounds to the nearest value, and the mask keeps the result inside its own
            // channel.
            result |= ((int) (top * (1 - wy) + bottom * wy + 0.5f) & 0xff) << shift;
        }
        return result;
    }

    /**
     * Cuts the part of the blurred capture that lies behind the view. The capture is taken of a
     * view filling the activity's content area, so the view's window position is taken relative
     * to android.R.id.content and scaled to the bitmap. Null if the view is not laid out or lies
     * outside the capture.
     */
    private static Bitmap cropBehind(View view, Bitmap blurred) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float scale = 1f;
        // The content view is looked up from the root, so its offset can be removed however deep
        // the view sits. Without it, the location stays in window coordinates with scale 1.
        View content = view.getRootView().findViewById(android.R.id.content);
        if (content != null) {
            int[] contentLocation = new int[2];
            content.getLocationInWindow(contentLocation);
            location[0] -= contentLocation[0];
            location[1] -= contentLocation[1];
            if (content.getWidth() > 0) {
                // Example: a 135-pixel-wide blurred bitmap over a 1080-pixel-wide content view
                // gives scale 0.125, so a view at x 400 starts at column 50.
                scale = blurred.getWidth() / (float) content.getWidth();
            }
        }
        // Edges are rounded and clamped to the bitmap, so a view partly off screen gets only its
        // visible part.
        int left = Math.max(0, Math.round(location[0] * scale));
        int top = Math.max(0, Math.round(location[1] * scale));
        int right = Math.min(blurred.getWidth(), Math.round((location[0] + width) * scale));
        int bottom = Math.min(blurred.getHeight(), Math.round((location[1] + height) * scale));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(blurred, left, top, right - left, bottom - top);
    }

    /**
     * Gives the view the blurred screen part behind it, with the shape drawable over it, as its
     * background. The view may be null (a position the layout manager has not laid out).
     */
    public static void setBlurBackground(View view, Bitmap blurred, Drawable shape) {
        applyBlurBackgroundWithMask(view, blurred, null, shape);
    }

    /**
     * Like setBlurBackground, with the mask (if any) painted into the cropped part first.
     */
    public static void applyBlurBackgroundWithMask(View view, Bitmap blurred, Drawable mask, Drawable bg) {
        if (view == null || blurred == null) {
            return;
        }
        Bitmap part = cropBehind(view, blurred);
        if (part == null) {
            return;
        }
        if (mask != null) {
            // The sub-rectangle from createBitmap is immutable, so the mask is drawn into a
            // mutable copy.
            part = part.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(part);
            mask.setBounds(0, 0, part.getWidth(), part.getHeight());
            mask.draw(canvas);
        }
        Drawable blurLayer = new BitmapDrawable(view.getResources(), part);
        // The BitmapDrawable stretches the crop to the view's bounds, which scales a shrunk blur
        // back up. With a bg drawable, the blur is the lower layer and bg is drawn over it.
        view.setBackground(bg != null ? new LayerDrawable(new Drawable[]{blurLayer, bg}) : blurLayer);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // 早上 5-11 点，下午 12-17 点，其余为晚上
    public static String getGreeting(Context context) {
        // Uses the device's default time zone; hours 18 through 4 all reach the last return.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 5 && hour < 12) {
            return context.getString(R.string.greeting_morning);
        } else if (hour >= 12 && hour < 18) {
            return context.getString(R.string.greeting_afternoon);
        }
        return context.getString(R.string.greeting_evening);
    }

    public static String getGenderText(Context context, int gender) {
        // Codes outside 0 to 2 give an empty string instead of a label.
        switch (gender) {
            case 0:
                return context.getString(R.string.gender_male);
            case 1:
                return context.getString(R.string.gender_female);
            case 2:
                return context.getString(R.string.gender_none);
            default:
                return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName", e);
            return "";
        }
    }

    /**
     * Date part: "Today", "Yesterday" or "2026-12-15"; time part: "HH:mm". Both parts, when asked
     * for together, are joined by a space. today is set to now on every call, scratch to millis.
     */
    public static String formatTime(Time today, Time scratch, Context context, long millis, boolean showDate, boolean showTime) {
        long now = System.currentTimeMillis();
        // Both Time objects are overwritten, so a caller can reuse one pair for many rows without
        // allocating.
        today.set(now);
        scratch.set(millis);
        String text = "";
        if (showDate) {
            // Each instant is converted with its own gmtoff, so the difference counts local
            // calendar days, not 24-hour spans: 23:50 the day before and 00:10 today are one day
            // apart.
            int daysAgo = Time.getJulianDay(now, today.gmtoff) - Time.getJulianDay(millis, scratch.gmtoff);
            if (daysAgo == 0) {
                text = context.getString(R.string.time_today);
            } else if (daysAgo == 1) {
                text = context.getString(R.string.time_yesterday);
            } else {
                // Time.month counts from 0, hence the + 1; Locale.US keeps the digits ASCII
                // whatever the device locale.
                text = String.format(Locale.US, "%d-%02d-%02d", scratch.year, scratch.month + 1, scratch.monthDay);
            }
        }
        if (showTime) {
            if (showDate) {
                text += " ";
            }
            text += String.format(Locale.US, "%02d:%02d", scratch.hour, scratch.minute);
        }
        return text;
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.75 is exactly 44 px; any fraction is rounded to the nearest
        // pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) {
        // Read from the current display metrics, so the value follows the orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
