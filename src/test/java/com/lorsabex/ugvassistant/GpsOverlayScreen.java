/*
 * Shared helpers for the GPS and overlay tests. prefs must run before start or
 * startAugmentedReality, because the main screen reads the stored values while it starts. fix
 * feeds a location through the shadow location manager and then waits until every tracker's
 * address lookup job has finished. draw paints the service's overlay onto a NotingCanvas, which
 * records filled texts, their baselines and bitmaps while still drawing real pixels. stop tears
 * the screen down and resets Host's statics.
 */
package com.lorsabex.ugvassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import app.camera.overlay.OverlayPainter;
import app.util.Purchase;

import com.lorsabex.ugvassistant.ui.MainActivity;

import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, the host's location manager and the overlay canvas for the GPS, clock and overlay tests. */
public final class GpsOverlayScreen {
    private GpsOverlayScreen() {
    }

    /**
     * Binds Preferences to this test's application (its static survives from earlier tests) and
     * stores a completed first run, no donate popup and the given key, value pairs.
     */
    public static void prefs(Object... pairs) {
        // The donate popup is turned off first, so a pair passed in for "donatePopup" can still
        // override it.
        Host.prefs("donatePopup", false);
        // The arguments alternate key, value, key, value.
        Host.prefs(pairs);
    }

    /**
     * The main screen with its service bound, its camera surface and a second of frames; unless
     * locationGranted, the user then withdraws the location permission.
     */
    public static ActivityController<MainActivity> start(boolean locationGranted) throws InterruptedException {
        ActivityController<MainActivity> screen = Host.startMain(true);
        // Permission is withdrawn after the screen has started, which models the user revoking it
        // while the screen is running.
        if (!locationGranted) {
            shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        Host.run(1000);
        return screen;
    }

    /**
     * The main screen recording augmented reality, with GPS on, a fix at 10 m/s and the display
     * drawn once: drawing the trajectory places the safe zone and the distance markers.
     */
    public static ActivityController<MainActivity> startAugmentedReality() throws InterruptedException {
        // prefGpsFirstClick is stored as false before start, like the other preferences.
        prefs("prefRecordAugmentedReality", true, "prefGpsFirstClick", false);
        ActivityController<MainActivity> screen = start(true);
        MainActivity activity = screen.get();
        // GPS is turned on before the fix so that a tracker is listening when the location
        // arrives.
        activity.findViewById(R.id.gpsButton).performClick();
        fix(10f, 0);
        View root = activity.getWindow().getDecorView();
        // The whole decor view is drawn once into a throwaway bitmap. That drawing pass places the
        // safe zone and the distance markers, and the pixels themselves are not used.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        Host.idle(500);
        return screen;
    }

    /** Waits until the purchase helper's billing query has answered. */
    public static void awaitPurchases(Purchase purchase) throws InterruptedException {
        // queryJob stays null until the query starts, so both conditions are needed. The wait
        // gives up after 5 seconds.
        assertTrue(Host.await(() -> purchase.queryJob != null && purchase.queryJob.isCompleted(), 5000));
    }

    public static ShadowLocationManager locations() {
        return shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A fix at the given moment (ms after a fixed base time) with the given speed in m/s. */
    public static void fix(float speed, long time) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.05);
        location.setLongitude(-123.08);
        location.setAccuracy(5f);
        location.setSpeed(speed);
        // Each fix's time is a fixed base plus the offset, so fixes given increasing offsets keep
        // their order, for example 0 then 1000.
        location.setTime(1_700_000_000_000L + time);
        locations().simulateLocation(location);
        // The address lookup, if the tracker started one, runs on a background dispatcher.
        assertTrue(Host.await(() -> {
            for (LocationListener tracker : locations().getLocationUpdateListeners()) {
                // Every registered listener is read through reflection for a field named "job". A
                // listener with no such field makes ReflectionHelpers throw.
                Job lookup = ReflectionHelpers.getField(tracker, "job");
                if (lookup != null && !lookup.isCompleted()) return false;
            }
            return true;
        }, 5000));
        // Once the lookups finish, 100 ms of idling delivers their results on the main thread.
        Host.idle(100);
    }

    /** A canvas that notes the texts (filled, with their baselines) and bitmaps drawn on it. */
    public static final class NotingCanvas extends Canvas {
        public final List<String> texts = new ArrayList<>();
        public final List<Float> baselines = new ArrayList<>();
        public final List<Bitmap> bitmaps = new ArrayList<>();
        public final Bitmap bitmap;

        public NotingCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only text drawn with the FILL style is noted, so stroked text leaves no entry.
            if (paint.getStyle() == Paint.Style.FILL) {
                texts.add(text);
                baselines.add(y);
            }
            // The call still reaches Canvas, so the pixels are really painted and can be read back
            // from bitmap.
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Both drawBitmap overloads note the bitmap. Other overloads, such as those taking a
            // Matrix or RectF, are not overridden and note nothing.
            bitmaps.add(bitmap);
            super.drawBitmap(bitmap, left, top, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps.add(bitmap);
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    /** The service's overlay of one recorded frame, on a transparent canvas of the painter's size. */
    public static NotingCanvas draw(AppService service) {
        // The first registered painter's size fixes the canvas size, so the overlay is drawn at
        // recording resolution.
        OverlayPainter painter = service.controller.config.callbacks.list.get(0);
        NotingCanvas canvas = new NotingCanvas(Bitmap.createBitmap(
                painter.size.width, painter.size.height, Bitmap.Config.ARGB_8888));
        service.drawOverlay(canvas);
        return canvas;
    }

    /** Closes the screen and resets the statics it set. */
    public static void stop(ActivityController<MainActivity> screen) {
        // The screen is null when a test failed before starting it, and Host.reset still runs in
        // that case.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Host.reset();
    }
}
