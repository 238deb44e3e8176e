package app.processing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.camera.core.CameraSource;
import app.util.Preferences;

import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.tensorflow.lite.NativeInterpreterWrapper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the detectors' tests start it: a device where the first run was completed,
 * with the given boolean preferences stored, the permissions granted, the services bound and the
 * camera view's surface available.
 */
public final class MainScreen {
    public static AppService service;

    private MainScreen() {
    }

    /** prefs: preference key, Boolean value, ... */
    public static ActivityController<MainActivity> start(Object... prefs) {
        // Preferences keeps the SharedPreferences of the first test's application.
        Preferences.prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        SharedPreferences.Editor editor = Preferences.prefs.edit().putBoolean("firstrun", false);
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
        }
        editor.commit();
        // Robolectric's MediaPlayer opens only registered sources: the default warning sound,
        // long enough to be still playing when a test looks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + Host.app().getPackageName() + "/" + R.raw.beep_1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host.grantPermissions();
        service = Host.bindServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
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
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 100) {
            Host.run(100);
            Thread.sleep(80);
        }
        return done.getAsBoolean();
    }

    public static boolean pressed(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId()
                == R.drawable.square_rounded_transparent_pressed;
    }

    /** Undoes what the tests set in the stand-ins' static state. */
    public static void reset() {
        CameraSource.setPicture(null);
        CameraSource.releaseAll();
        NativeInterpreterWrapper.setOutputs(null);
        ShadowChoreographer.setPaused(false);
    }
}
