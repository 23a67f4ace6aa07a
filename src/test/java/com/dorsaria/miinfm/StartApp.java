/*
 * Runs LaunchScreen through JUnitCore from a main method and prints each failure's stack trace to
 * stderr. It then ends the JVM with status 0 on success and 1 otherwise.
 */
package com.dorsaria.miinfm;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: runs LaunchScreen (the app's LAUNCHER activity under Robolectric,
 * the account-server stand-in beside it) and exits with its outcome.
 */
public class StartApp {

    public static void main(String[] args) {
        // Set before the test runs, so Robolectric sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Real pixels where Robolectric ships its native graphics for this machine (not Arm Linux).
        String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
        // For example, os.arch amd64 becomes x86_64, the folder name looked up. Without a matching
        // library, Robolectric keeps its default graphics mode.
        if (StartApp.class.getResource("/native/linux/" + arch + "/librobolectric-nativeruntime.so") != null) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
