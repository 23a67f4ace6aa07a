/*
 * Stores the login session and the profile fields in a private SharedPreferences file named
 * session, which prefs() looks up again on every call. The avatar is kept as avatar.png in the
 * app's files dir. The single instance holds no state of its own, so every caller sees the same
 * stored values. Writes use apply(), so they return before the data reaches disk, yet later reads
 * in the same process already see them. clear() also resets the application's cached userInfo and
 * DeviceManager's device list.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dorsaria.miinfm.MuseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The logged-in session (phone, token) and the user's profile, kept in SharedPreferences; the
 * avatar image is a PNG file in the app's files dir.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";

    private static final String PREFS_NAME = "session";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRED_AT = "expired_at";
    private static final String KEY_AGE = "age";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR_SERVER_URL = "avatar_server_url";
    private static final String AVATAR_FILE_NAME = "avatar.png";

    private static SessionManager instance;

    /**
     * Synchronized so that concurrent first calls share one object.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Looked up on each call rather than cached, so MuseApplication.appContext must be set before
     * any use.
     */
    private SharedPreferences prefs() {
        return MuseApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveSession(String phone, String accessToken, long expiredAt) {
        prefs().edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_TOKEN, accessToken)
                .putLong(KEY_EXPIRED_AT, expiredAt)
                .apply();
    }

    /**
     * Sent as the raw Authorization header value.
     */
    public String getToken() {
        // Null when no session was saved, or after clear().
        return prefs().getString(KEY_TOKEN, null);
    }

    public String getPhone() {
        return prefs().getString(KEY_PHONE, null);
    }

    /**
     * Forgets the session, the profile (also the copy the application holds), the stored
     * avatar image and DeviceManager's device list, so nothing carries over to the next account.
     */
    public void clear() {
        // Drops every key in the file: the profile fields and the avatar URL go too, not just the
        // token.
        prefs().edit().clear().apply();
        // A failed delete, such as when no avatar file exists, is ignored.
        new File(getAvatarPath()).delete();
        MuseApplication.getInstance().userInfo = null;
        ArrayList<Device> devices = DeviceManager.getInstance().getDevices();
        // Clears the list while holding the list's own monitor, so code that synchronizes on the
        // same list never sees it change midway.
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * Also overwrites the phone stored by saveSession, since both use KEY_PHONE.
     */
    public void saveUserInfo(int age, int gender, String nickname, String phone) {
        prefs().edit()
                .putInt(KEY_AGE, age)
                .putInt(KEY_GENDER, gender)
                .putString(KEY_NICKNAME, nickname)
                .putString(KEY_PHONE, phone)
                .apply();
    }

    public int getAge() {
        // Returns 0 when nothing was saved; getGender below does the same.
        return prefs().getInt(KEY_AGE, 0);
    }

    public int getGender() {
        return prefs().getInt(KEY_GENDER, 0);
    }

    public String getNickname() {
        return prefs().getString(KEY_NICKNAME, null);
    }

    /**
     * Returns the same path on every call, whether or not the file exists yet.
     */
    public String getAvatarPath() {
        return new File(MuseApplication.appContext.getFilesDir(), AVATAR_FILE_NAME).getAbsolutePath();
    }

    /**
     * The avatar URL the server last sent, so the image is downloaded only when it changes.
     */
    public String getAvatarServerUrl() {
        return prefs().getString(KEY_AVATAR_SERVER_URL, null);
    }

    public void setAvatarServerUrl(String url) {
        prefs().edit().putString(KEY_AVATAR_SERVER_URL, url).apply();
    }

    /**
     * Writes the drawable as PNG to getAvatarPath() before returning; callers read the file right
     * after.
     */
    public void saveAvatarDrawable(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and createBitmap throws for a width or
        // height that is not positive.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds are saved and restored around the draw, so its other users keep
        // their layout. Drawing at 0,0 with width by height fills the bitmap exactly.
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);

        // Try-with-resources closes the stream. A write failure is only logged, so a caller that
        // reads the file afterwards may find the previous file or none at all.
        try (FileOutputStream out = new FileOutputStream(getAvatarPath())) {
            // The quality value of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveAvatarDrawable: " + e);
        }
    }

    /**
     * What MyInfoActivity shows of the profile.
     */
    public static class ProfileState {

        /**
         * A plain holder with no link to the stored preferences; its values change only through
         * its setters.
         */
        private int age;
        private int gender;
        private String phone;
        private String nickname;
        private String avatarPath;
        // true: avatarPath is a local file; false: a URL
        private boolean avatarLocal;

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatarPath() {
            return avatarPath;
        }

        public void setAvatarPath(String avatarPath) {
            this.avatarPath = avatarPath;
        }

        public boolean isAvatarLocal() {
            return avatarLocal;
        }

        public void setAvatarLocal(boolean avatarLocal) {
            this.avatarLocal = avatarLocal;
        }
    }
}
