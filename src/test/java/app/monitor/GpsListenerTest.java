/*
 * Tests location handling at two levels. The screen tests start MainActivity through
 * GpsOverlayScreen, press the GPS button, answer its dialog and post locations. They then check
 * the on-screen speed and address, the values handed to AppService and the recording overlay. The
 * listener tests build a GpsListener directly, offer hand-made Location objects and catch its
 * local broadcasts to see which locations it accepts and what speed it sends.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings.SpeedUpdateListener;
import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.GpsOverlayScreen;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class GpsListenerTest {
    /**
     * The text expected from the address that answerAddress gives the geocoder: street, number,
     * town and region joined with commas.
     */
    private static final String ADDRESS = "Main Street, 5, Springfield, Oregon";
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        GpsOverlayScreen.stop(screen);
    }

    @Test
    public void gpsButtonShowsSpeedAndAddressAndSendsThemToTheServiceUntilPressedAgain() throws Exception {
        // Address lookup and its display are switched on for this test.
        GpsOverlayScreen.prefs("prefEnLoc", true, "prefEnLocDisp", true);
        MainActivity activity = start(true);
        AppService service = activity.controller.service;
        activity.findViewById(R.id.gpsButton).performClick();
        // The first click asks whether network location may help; yes adds the network provider.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Preferences.isGpsAccuracy());
        // Exactly one listener is on the network provider after agreeing.
        assertEquals(1, GpsOverlayScreen.locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(activity.getString(R.string.gps_activated_for_speed_detection),
                ShadowToast.getTextOfLatestToast());
        answerAddress(activity);

        // 10 m/s shows as 36.0, since 10 × 3.6 = 36 km/h.
        GpsOverlayScreen.fix(10f, 0);
        assertEquals("36.0", text(activity, R.id.gpsSpeedText));
        assertEquals(ADDRESS, text(activity, R.id.locationText));
        // The service receives the same speed, the position and the address as its bottom text.
        assertEquals(36f, service.speed, 0.001f);
        assertEquals(44.05, service.latitude, 1e-9);
        assertEquals(-123.08, service.longitude, 1e-9);
        assertEquals(ADDRESS, service.bottomText);

        activity.findViewById(R.id.gpsButton).performClick();
        Host.idle(100);
        // The second press removes every location listener and clears speed, address and the
        // service's copies.
        assertTrue(GpsOverlayScreen.locations().getLocationUpdateListeners().isEmpty());
        assertFalse(Preferences.isGpsSpeed());
        assertEquals("0.0", text(activity, R.id.gpsSpeedText));
        assertEquals("", text(activity, R.id.locationText));
        assertEquals(0f, service.speed, 0f);
        assertNull(service.bottomText);
    }

    @Test
    public void speedInMilesPerHourOnScreenAndInTheRecordingOverlay() throws Exception {
        GpsOverlayScreen.prefs("prefMphUnits", true);
        MainActivity activity = start(true);
        AppService service = activity.controller.service;
        activity.findViewById(R.id.gpsButton).performClick();
        // Declining network location still starts GPS, without the network provider.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(GpsOverlayScreen.locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        GpsOverlayScreen.fix(10f, 0);
        assertEquals("mph", text(activity, R.id.gpsLabelText));
        // 10 m/s is 10 × 3600 / 1609.344 ≈ 22.37 mph, shown to one decimal.
        assertEquals("22.4", text(activity, R.id.gpsSpeedText));
        assertEquals(22.37f, service.speed, 0.01f);
        // The first overlay text line ends with the speed in the same units.
        assertTrue(GpsOverlayScreen.draw(service).texts.get(0).endsWith(", Speed 22.4 mph"));
    }

    @Test
    public void locationPermissionIsAskedUnderCode80() throws Exception {
        GpsOverlayScreen.prefs();
        MainActivity activity = start(false);
        activity.findViewById(R.id.gpsButton).performClick();
        assertEquals(80, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // 0 means granted and −1 denied; one denial leaves no location tracker.
        activity.onRequestPermissionsResult(80, asked, new int[] {0, -1});
        Host.idle(100);
        assertNull(activity.locationTracker);

        Host.grantPermissions();
        // With both granted, the network location question appears.
        activity.onRequestPermissionsResult(80, asked, new int[] {0, 0});
        Host.idle(100);
        assertEquals(activity.getString(R.string.gps_net_summary), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void thirtySecondsWithoutAFixClearSpeedAndAddress() throws Exception {
        // prefGpsFirstClick is off here, and no dialog is answered before the location arrives.
        GpsOverlayScreen.prefs("prefGpsFirstClick", false, "prefEnLoc", true, "prefEnLocDisp", true);
        MainActivity activity = start(true);
        AppService service = activity.controller.service;
        activity.findViewById(R.id.gpsButton).performClick();
        answerAddress(activity);
        GpsOverlayScreen.fix(10f, 0);
        // 30 s after the location the speed still shows; after another 30 s, speed and address are
        // cleared everywhere.
        Host.idle(30000);
        assertEquals("36.0", text(activity, R.id.gpsSpeedText));
        Host.idle(30000);
        assertEquals("0.0", text(activity, R.id.gpsSpeedText));
        assertEquals("", text(activity, R.id.locationText));
        assertEquals(0f, service.speed, 0f);
        assertNull(service.bottomText);
    }

    @Test
    public void onlyBetterFixesAreAcceptedAndMissingSpeedIsWorkedOut() {
        GpsOverlayScreen.prefs();
        App.initialized = false;
        // A listener on a bare Activity, outside MainActivity, so only its own broadcasts are
        // counted.
        GpsListener listener = new GpsListener(new Activity(), new SpeedUpdateListener(null));
        List<Float> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // −1 marks a broadcast without a speed extra.
                sent.add(intent.getFloatExtra("speed", -1f));
            }
        };
        // Listens to the speed broadcast the listener sends for each accepted location.
        AppUtils.registerLocalReceiver(receiver, "com.lorsabex.ugvassistant.gps");
        String gps = LocationManager.GPS_PROVIDER;
        // Each fix's own speed (m/s) is its number; the broadcast carries it in km/h.
        offer(listener, gps, 1, 0, 50f);          // the first fix: accepted
        offer(listener, gps, 2, -10_000, 50f);    // older, not more accurate
        offer(listener, gps, 3, 10_000, 50.5f);   // newer, less than 1 m worse: accepted
        offer(listener, gps, 4, 20_000, 150f);    // newer, 99 m worse, same provider: accepted
        offer(listener, LocationManager.NETWORK_PROVIDER, 5, 30_000, 250f); // other provider
        offer(listener, gps, 6, 30_000, 400f);    // newer but 250 m worse
        offer(listener, gps, 7, 141_000, 2000f);  // over two minutes newer: accepted
        offer(listener, gps, 8, 20_000, 10f);     // over two minutes older
        offer(listener, gps, 9, 81_000, 1900f);   // older, more accurate: accepted
        Host.idle(100);
        List<Integer> accepted = new ArrayList<>();
        // Dividing km/h by 3.6 and rounding recovers each offer's number: offer 3 is sent as 10.8
        // and gives 3 back.
        for (float kmh : sent) accepted.add(Math.round(kmh / 3.6f));
        // Worked through the rules above, offers 2, 5, 6 and 8 are refused.
        assertEquals(Arrays.asList(1, 3, 4, 7, 9), accepted);

        // Without a speed of its own, a fix's speed is the distance from the last over the time.
        Location last = location(gps, 81_000, 1900f);
        // Ten seconds after offer 9 and 0.001° further north, with equal accuracy, so it is
        // accepted.
        Location moved = location(gps, 91_000, 1900f);
        moved.setLatitude(44.051);
        listener.onLocationChanged(moved);
        // The same place at the same time (0 m in 0 s) gives 0.
        Location again = location(gps, 91_000, 1000f);
        again.setLatitude(44.051);
        listener.onLocationChanged(again);
        // A more accurate fix elsewhere at the same time has no time to divide by: also 0.
        Location further = location(gps, 91_000, 500f);
        further.setLatitude(44.052);
        listener.onLocationChanged(further);
        Host.idle(100);
        AppUtils.unregisterLocalReceiver(receiver);
        // Index 5 is the sixth broadcast, after the five accepted offers: the distance over 10 s,
        // times 3.6 for km/h.
        assertEquals(last.distanceTo(moved) / 10f * 3.6f, sent.get(5), 0.01f);
        // The last two locations both send 0.
        assertEquals(Arrays.asList(0f, 0f), sent.subList(6, 8));
    }

    @Test
    public void addressIsLookedUpWhenItsSettingIsSwitchedOnAfterTheListenerWasMade() throws Exception {
        GpsOverlayScreen.prefs();
        App.initialized = false;
        GpsListener listener = new GpsListener(new Activity(), new SpeedUpdateListener(null));
        // Turned on only after the listener exists, so the setting has to be read when a location
        // arrives.
        Host.prefs("prefEnLoc", true);
        List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        AppUtils.registerLocalReceiver(receiver, "com.lorsabex.ugvassistant.address");
        // Past the 5 s spacing of address lookups, so the first location may look one up.
        Host.idle(5000);
        offer(listener, LocationManager.GPS_PROVIDER, 1, 0, 50f);
        // The address broadcast must arrive within 3 s.
        assertTrue(Host.await(() -> !sent.isEmpty(), 3000));
        AppUtils.unregisterLocalReceiver(receiver);
    }

    private static void offer(GpsListener listener, String provider, float speed, long time, float accuracy) {
        Location location = location(provider, time, accuracy);
        location.setSpeed(speed);
        // Each offer goes straight to onLocationChanged, as the location manager would call it.
        listener.onLocationChanged(location);
    }

    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(44.05);
        location.setLongitude(-123.08);
        // A base of 1,000,000,000 ms keeps the negative offsets used above, such as −10,000, from
        // giving times before zero.
        location.setTime(1_000_000_000L + time);
        location.setAccuracy(accuracy);
        return location;
    }

    private MainActivity start(boolean locationGranted) throws InterruptedException {
        // Remembered so that tearDown can stop it.
        screen = GpsOverlayScreen.start(locationGranted);
        // Address lookups start at least 5 s of uptime apart.
        Host.idle(5000);
        return screen.get();
    }

    /**
     * Presses a button of the most recent AlertDialog, then idles for 100 ms.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.idle(100);
    }

    /** What the host's geocoder answers to the tracker's lookups. */
    private static void answerAddress(MainActivity activity) throws ReflectiveOperationException {
        // geocoder is a private field of GpsListener, reached by reflection on the activity's
        // tracker; its shadow returns this address for lookups.
        Field field = GpsListener.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Address address = new Address(Locale.US);
        address.setThoroughfare("Main Street");
        address.setSubThoroughfare("5");
        address.setLocality("Springfield");
        address.setAdminArea("Oregon");
        shadowOf((Geocoder) field.get(activity.locationTracker)).setFromLocation(Collections.singletonList(address));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
