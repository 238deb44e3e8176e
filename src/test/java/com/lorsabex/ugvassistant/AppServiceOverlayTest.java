/*
 * Checks what AppService.drawOverlay paints for one recorded frame by drawing it on
 * GpsOverlayScreen's NotingCanvas. The tests check which bitmaps appear (the logo block and the
 * signs) and which text lines each combination of encode flags produces, along with their
 * baselines. With augmented reality on, they also check the colours of pixels where the safe zone
 * and the vehicles are drawn. Each test starts the main screen through GpsOverlayScreen, and
 * tearDown stops it and resets the statics.
 */
package com.lorsabex.ugvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;

import app.util.Preferences;
import app.vision.VehicleRect;

import com.lorsabex.ugvassistant.GpsOverlayScreen.NotingCanvas;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class AppServiceOverlayTest {
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        GpsOverlayScreen.stop(screen);
    }

    @Test
    public void theLogoBlockStaysWithoutThePurchaseHelper() throws Exception {
        // With the donate popup off the main screen makes no purchase query: still unpaid.
        GpsOverlayScreen.prefs();
        AppService service = start();
        assertNull(screen.get().settingsHelper);
        // The only bitmap drawn is the service's blockBitmap.
        assertEquals(Collections.singletonList(service.blockBitmap), GpsOverlayScreen.draw(service).bitmaps);
    }

    @Test
    public void textLinesFollowTheEncodeChoices() throws Exception {
        GpsOverlayScreen.prefs("prefEnTime", true, "prefEnSpeed", true, "prefEnLoc", false);
        AppService service = start();
        // Here addressText holds the text that opens the first line, and bottomText holds the text
        // drawn below it.
        service.addressText = "2024.01.02 03:04:05 PM";
        service.speed = 1234.5f;
        service.bottomText = "Main Street";
        NotingCanvas canvas = GpsOverlayScreen.draw(service);
        // With location off, bottomText is not drawn, and time and speed are joined by ", " on one
        // line. The speed is shown with a thousands separator and one decimal: 1234.5 becomes
        // "1,234.5".
        assertEquals(Collections.singletonList("2024.01.02 03:04:05 PM, Speed 1,234.5 km/h"), canvas.texts);
        // A single line sits at the bottom, with its baseline at the canvas height minus
        // textPadding.
        int bottom = canvas.getHeight() - service.textPadding;
        assertEquals(bottom, canvas.baselines.get(0), 0f);

        service.latitude = 12.3456789;
        service.longitude = -23.4567891;
        Preferences.setEnLoc(true);
        Preferences.setEnTime(false);
        // Coordinates are shown to six decimals, 12.3456789 as 12.345679 and -23.4567891 as
        // -23.456789. With location on, bottomText becomes a second line.
        assertEquals(Arrays.asList("Speed 1,234.5 km/h, Coord 12.345679 -23.456789", "Main Street"),
                lines(service));
        Preferences.setEnSpeed(false);
        Preferences.setEnTime(true);
        assertEquals(Arrays.asList("2024.01.02 03:04:05 PM, Coord 12.345679 -23.456789", "Main Street"),
                lines(service));
        Preferences.setEnTime(false);
        assertEquals(Arrays.asList("Coord 12.345679 -23.456789", "Main Street"), lines(service));
        // Without a fix and without time and speed the address takes the bottom line.
        service.latitude = 0;
        canvas = GpsOverlayScreen.draw(service);
        assertEquals(Collections.singletonList("Main Street"), canvas.texts);
        assertEquals(bottom, canvas.baselines.get(0), 0f);
        Preferences.setEnLoc(false);
        // With every flag off, no text is drawn at all.
        assertEquals(Collections.emptyList(), lines(service));
    }

    @Test
    public void augmentedRealityDrawsSafeZoneDistancesSignsAndVehicles() throws Exception {
        screen = GpsOverlayScreen.startAugmentedReality();
        AppService service = screen.get().controller.service;
        service.setLeftSignId(R.drawable.s50);
        service.setRightSignId(R.drawable.ic_sign_2_1);
        service.setCenterSignId(R.drawable.s30);
        VehicleRect car = vehicle("car", 300, true);
        VehicleRect truck = vehicle("truck", 100, false);
        service.setDetections(Arrays.asList(car, truck));

        NotingCanvas canvas = GpsOverlayScreen.draw(service);
        // The first seven texts are the five distance markers followed by the vehicle names in
        // detection order. The status line comes next, and its speed is the 10 m/s fix shown as
        // 36.0 km/h.
        assertEquals(Arrays.asList("2.7", "5", "10", "20", "40", "car", "truck"),
                canvas.texts.subList(0, 7));
        assertEquals(service.addressText + ", Speed 36.0 km/h", canvas.texts.get(7));
        // the signs, after the logo block
        assertEquals(Arrays.asList(service.signBitmaps.get(R.drawable.s50),
                service.signBitmaps.get(R.drawable.ic_sign_2_1), service.signBitmaps.get(R.drawable.s30)),
                canvas.bitmaps.subList(1, 4));
        List<Point> zone = service.safeZonePoints;
        // Point 2 of the safe zone lies above point 0, and the midpoint between them must be
        // painted red.
        assertTrue(zone.get(2).y < zone.get(0).y);
        assertTrue(near(canvas.bitmap, (zone.get(0).x + zone.get(2).x) / 2, (zone.get(0).y + zone.get(2).y) / 2, Color.RED));
        // The active car's left edge, 10 px below its top, is red, and the inactive truck's is
        // green.
        assertTrue(near(canvas.bitmap, (int) car.rect.left, (int) car.rect.top + 10, Color.RED));
        assertTrue(near(canvas.bitmap, (int) truck.rect.left, (int) truck.rect.top + 10, Color.GREEN));
        // The point 250,250 lies in the gap between the car and the truck and is not red.
        assertFalse(near(canvas.bitmap, 250, 250, Color.RED));
    }

    private AppService start() throws InterruptedException {
        screen = GpsOverlayScreen.start(true);
        return screen.get().controller.service;
    }

    private static List<String> lines(AppService service) {
        return GpsOverlayScreen.draw(service).texts;
    }

    private static VehicleRect vehicle(String name, int left, boolean active) {
        VehicleRect vehicle = new VehicleRect();
        vehicle.name = name;
        // Each vehicle is a 100 by 100 box whose y runs from 200 to 300.
        vehicle.rect = new RectF(left, 200, left + 100, 300);
        vehicle.active = active;
        return vehicle;
    }

    /** Whether the pixel at x, y or one next to it has the colour, at least half covered. */
    private static boolean near(Bitmap bitmap, int x, int y, int color) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The 3x3 window reads x-1 to x+1 and y-1 to y+1, so these must be inside the
                // bitmap or getPixel throws.
                int pixel = bitmap.getPixel(x + dx, y + dy);
                // Only the RGB parts are compared, and the alpha must be at least 0x80, so edge
                // pixels that are faint from antialiasing do not count.
                if ((pixel & 0xFFFFFF) == (color & 0xFFFFFF) && Color.alpha(pixel) >= 0x80) return true;
            }
        }
        return false;
    }
}
