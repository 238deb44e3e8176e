/*
 * Starts the main activity the way the detector tests need it and offers helpers to run it. start
 * stores the preferences, launches the activity, pauses the Choreographer and reports the camera
 * surface. runUntil advances looper time and real time together, and pressed reads a button's
 * state from its background.
 */
package app.processing;

import android.view.View;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the detectors' tests start it: a device where the first run was completed,
 * with the given boolean preferences stored, the permissions granted, the services bound and the
 * camera view's surface available.
 */
public final class MainScreen {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MainScreen() {
    }

    /** prefs: preference key, Boolean value, ... */
    public static ActivityController<MainActivity> start(Object... prefs) {
        // Stored before the activity starts, so the screen reads them as it is created.
        Host.prefs(prefs);
        ActivityController<MainActivity> controller = Host.startMain(false);
        // Animations then advance with the looper's clock, as on a device; otherwise Robolectric
        // runs each one to its end at once and moves the clock on by its whole duration.
        ShadowChoreographer.setPaused(true);
        Host.surfaceAvailable(controller.get());
        return controller;
    }

    /**
     * Lets frames flow until done holds or millis have passed; returns done's last answer. The
     * looper's clock keeps pace with real time here, as the detectors' threads work in real time.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Each pass advances the looper 100 ms and sleeps 80 ms of real time; with millis 3000
        // that is at most 30 passes, stopping early once done holds.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 100) {
            Host.run(100);
            Thread.sleep(80);
        }
        // Asked once more, so a condition that became true during the last pass still counts.
        return done.getAsBoolean();
    }

    public static boolean pressed(View button) {
        // A button counts as pressed when its background was inflated from the pressed drawable
        // resource.
        return shadowOf(button.getBackground()).getCreatedFromResId()
                == R.drawable.square_rounded_transparent_pressed;
    }
}
