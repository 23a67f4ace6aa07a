/*
 * Under Robolectric with a 360x640 dp xhdpi screen, resolves the launcher Intent, builds and sets
 * up that activity, and runs pending main-looper work. It then draws the window's decor view into
 * a bitmap and saves it as a PNG. Extending ServerTestBase starts AccountServer first, so network
 * calls the first screen makes get answered.
 */
package com.dorsaria.miinfm;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opens the app as a user would (the manifest's LAUNCHER activity) and writes a screenshot of its
 * first screen to target/start.png. Run by StartApp, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen extends ServerTestBase {

    @Test
    public void openLauncherAndScreenshot() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        // The class comes from the launch Intent, so the test follows whichever activity the
        // manifest marks as launcher. asSubclass throws if that class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // A condition that is already true makes waitFor idle the main looper once and return,
        // which delivers any callbacks already posted.
        waitFor(() -> true);
        View decor = activity.getWindow().getDecorView();
        // At xhdpi, 360x640 dp lays out at 720x1280 pixels, which is the size of this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the JVM's working directory. The target folder must already
        // exist, or opening the stream fails.
        File out = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + out);
    }
}
