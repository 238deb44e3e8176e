package com.lorsabex.ugvassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;

import app.camera.overlay.OverlayPainter;
import app.util.Preferences;

import com.lorsabex.ugvassistant.ui.MainActivity;

import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The main screen, the host's location manager and the overlay canvas for the GPS, clock and overlay tests. */
public final class GpsOverlayScreen {
    private GpsOverlayScreen() {
    }

    /**
     * Binds Preferences to this test's application (its static survives from earlier tests) and
     * stores a completed first run, no donate popup and the given key, value pairs.
     */
    public static void prefs(Object... pairs) {
        Host.prefs("donatePopup", false);
        Host.prefs(pairs);
    }

    /** The main screen with its service bound, its camera surface and a second of frames. */
    public static ActivityController<MainActivity> start(boolean locationGranted, String... purchased)
            throws InterruptedException {
        Host.grantPermissions();
        if (!locationGranted) {
            shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        Host.bindServices();
        for (String sku : purchased) Host.billing.markPurchased(sku);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.surfaceAvailable(screen.get());
        Host.run(1000);
        return screen;
    }

    /** Waits until the billing query has told the screen whether the logo is purchased. */
    public static void awaitPurchases(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Job query = activity.settingsHelper.queryJob;
            if (query != null && query.isCompleted()) return;
            Thread.sleep(20);
            Host.idle(100);
        }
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
        location.setTime(1_700_000_000_000L + time);
        locations().simulateLocation(location);
        // The address lookup runs on a background dispatcher.
        for (int i = 0; i < 10; i++) {
            Host.idle(100);
            Thread.sleep(50);
        }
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
            if (paint.getStyle() == Paint.Style.FILL) {
                texts.add(text);
                baselines.add(y);
            }
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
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
        OverlayPainter painter = service.controller.config.callbacks.list.get(0);
        NotingCanvas canvas = new NotingCanvas(Bitmap.createBitmap(
                painter.size.width, painter.size.height, Bitmap.Config.ARGB_8888));
        service.drawOverlay(canvas);
        return canvas;
    }

    /** Closes the screen and resets the statics it set. */
    public static void stop(ActivityController<MainActivity> screen) {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Host.reset();
    }
}
