/*
 * Runs the nested Run test in-process through JUnitCore, passes the picture path to it in a system
 * property, prints each failure's trace and exits with 0 if the test passed and 1 otherwise.
 */
package com.lorsabex.ugvassistant;

import android.graphics.BitmapFactory;

import app.camera.core.CameraSource;

import com.lorsabex.ugvassistant.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the program with Robolectric as its host: Robolectric creates App and launches
 * MainActivity from the manifest, the host grants the permissions, gives the camera view its
 * surface, lets the camera stand-in see the picture given as the first argument and lets a few
 * seconds pass; then it prints what the screen shows and writes target/screenshot.png. With
 * -Dfirstrun=false it starts as on a device where the first run was completed.
 */
public final class Launcher {

    public static void main(String[] args) {
        // An empty first argument counts as none; the path travels as a system property because
        // JUnitCore passes the test no arguments.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("launcher.picture", args[0]);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // System.exit ends the process even if threads the app started are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = Host.SCREEN)
    public static final class Run {
        @Test
        public void launch() throws Exception {
            // This is written before startMain so that MainActivity reads a completed first run;
            // the file is the default preferences file, packageName + "_preferences", and 0 is
            // MODE_PRIVATE.
            if ("false".equals(System.getProperty("firstrun"))) {
                // a device where the first run was already completed
                Host.app().getSharedPreferences(Host.app().getPackageName() + "_preferences", 0)
                        .edit().putBoolean("firstrun", false).commit();
            }
            String picture = System.getProperty("launcher.picture");
            if (picture != null) {
                byte[] bytes = Files.readAllBytes(Paths.get(picture));
                // The picture is set before the activity starts, so the very first frames show it;
                // a file that is not an image decodes to a null bitmap.
                CameraSource.setPicture(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
            MainActivity activity = Host.startMain(true).get();
            // 3000 ms delivers 30 frames before the screen is read.
            Host.run(3000);
            System.out.println(Host.describe(activity));
            File screenshot = new File("target/screenshot.png");
            Host.screenshot(activity, screenshot);
            System.out.println("Screenshot: " + screenshot.getPath());
        }
    }
}
