/*
 * Plays the device and Android side for code run under Robolectric: it seeds preferences, grants
 * permissions, answers bindService with a freshly created AppService and a PlayBillingStandIn,
 * gives the camera view a surface, advances the main looper, and reports or draws what the screen
 * shows. A typical run calls prefs, then startMain (which grants, binds and builds MainActivity,
 * in that order), then idle, await or run to let time pass, then describe or screenshot. The
 * static billing field and the services list hold what each bind created. reset undoes that and
 * the other static state, so it must run after every test.
 */
package com.lorsabex.ugvassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.camera.core.CameraSource;
import app.settings.SettingsFragment;
import app.util.AppUtils;
import app.util.Preferences;

import com.android.vending.billing.PlayBillingStandIn;
import com.lorsabex.ugvassistant.ui.MainActivity;
import com.lorsabex.ugvassistant.ui.PreferencesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.tensorflow.lite.NativeInterpreterWrapper;

/**
 * The device's and Android's part when the app runs under Robolectric: the permissions a user
 * grants, the bound services (the app's AppService and the Play billing stand-in), the camera
 * preview surface and the passing of time. Used by the launcher and the tests.
 */
public final class Host {
    /** A landscape phone screen. */
    public static final String SCREEN = "w1280dp-h720dp-land-mdpi";

    /**
     * Replaced on every bindServices call, so it always holds the billing object of the latest
     * bind.
     */
    public static PlayBillingStandIn billing;
    /**
     * Every AppService that bindServices created in this process, kept so reset can shut them
     * down; being static, it spans tests until reset clears it.
     */
    private static final List<AppService> services = new ArrayList<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Binds Preferences to this run's application (its static outlives earlier tests' runs) and
     * stores a completed first run and the given key, value pairs.
     */
    public static void prefs(Object... pairs) {
        // Must come before the edits: a Preferences.prefs left from an earlier run would write
        // into that run's application.
        Preferences.prefs = PreferenceManager.getDefaultSharedPreferences(app());
        SharedPreferences.Editor editor = Preferences.prefs.edit().putBoolean("firstrun", false);
        // Pairs are read as key, value: an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and any value that is not a Boolean or Integer is cast to String, so a Long or
        // Float fails with ClassCastException. For example, prefs("prefLanes", true,
        // "prefVideoCount", "2") stores one boolean and one string.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Boolean) editor.putBoolean((String) pairs[i], (Boolean) value);
            else if (value instanceof Integer) editor.putInt((String) pairs[i], (Integer) value);
            else editor.putString((String) pairs[i], (String) value);
        }
        // commit writes synchronously, so the values are in place before the caller builds an
        // activity.
        editor.commit();
    }

    /**
     * Undoes what a run leaves in static state: the bound services, the local broadcast receivers,
     * the cameras, the model's outputs, the flags and sizes, the paused choreographer.
     */
    public static void reset() {
        // Services that are already stopping are skipped, so shutdown runs at most once per
        // service.
        for (AppService service : services) {
            if (!service.stopping) service.shutdown(true);
        }
        services.clear();
        // Dropping the singleton makes the next getInstance build a new manager, so no receiver
        // registered in this run hears the next run's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        CameraSource.setPicture(null);
        CameraSource.releaseAll();
        NativeInterpreterWrapper.setOutputs(null);
        App.initialized = false;
        App.debug = false;
        AppUtils.enabled = false;
        // All sizes go back to 0, and the scales and zoom limits go back to 1.0, so the next run
        // measures them afresh.
        AppUtils.viewWidth = AppUtils.viewHeight = AppUtils.previewWidth = AppUtils.previewHeight = 0;
        AppUtils.recordHeight = AppUtils.frameHeight = AppUtils.previewExtent = AppUtils.recordWidth = 0;
        AppUtils.scaleX = AppUtils.scaleY = AppUtils.zoomMin = AppUtils.zoomMax = 1.0;
        ShadowChoreographer.setPaused(false);
    }

    /**
     * The main screen on a device where the user granted the permissions, with the services bound
     * (the billing stand-in holding the purchased SKUs), 4 GB free on the external storage and, if
     * surface, the camera view's surface.
     */
    public static ActivityController<MainActivity> startMain(boolean surface, String... purchased) {
        // StatFs for the external storage has 1 << 22 blocks in all and 1 << 20 free and
        // available; at 4 KB a block, that is 16 GB in all and 4 GB free. It is registered before
        // the activity starts, so the first storage check already sees it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 22, 1 << 20, 1 << 20);
        // Permissions and services come before setup, because setup runs create, start and resume,
        // and the activity's permission checks and bind calls happen inside it.
        grantPermissions();
        bindServices();
        // Purchases go on the billing object that bindServices has just made, not on an earlier
        // run's one.
        for (String sku : purchased) billing.markPurchased(sku);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The surface is given only after setup, once the TextureView and its listener exist.
        if (surface) surfaceAvailable(screen.get());
        return screen;
    }

    /** The settings screen, started with the intent, or on its own (null) with the services bound. */
    public static SettingsFragment openSettings(Intent intent) {
        // With an intent, nothing is granted or bound here, so the screen sees whatever an earlier
        // call set up.
        if (intent == null) {
            grantPermissions();
            bindServices();
        }
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // 300 ms on the main looper lets the fragment commit and any posted work run before the
        // fragment is looked up.
        idle(300);
        // This is the fragment in the content frame: the cast throws if it is of another type, and
        // the result is null if no fragment is there.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the vehicle model reports: per detection its class, score and box {top, left, bottom, right}. */
    public static void modelOutputs(float[] classes, float[] scores, float[][] boxes) {
        // Keys are the interpreter's output indices: 0 holds the boxes as [1][n][4], 1 the classes
        // as [1][n], 2 the scores as [1][n], and 3 the count as a one-element float array. Two
        // detections give classes and scores of length 2, boxes with 2 rows, and output 3 = {2.0}.
        // The count comes from classes alone, so all three arrays must have the same length.
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, new float[][][]{boxes});
        outputs.put(1, new float[][]{classes});
        outputs.put(2, new float[][]{scores});
        outputs.put(3, new float[]{classes.length});
        NativeInterpreterWrapper.setOutputs(outputs);
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Makes bindService deliver a created AppService and the billing stand-in; the media player
     * plays the app's sounds (a minute long).
     */
    public static AppService bindServices() {
        // Every media source reports a duration of 60000 ms and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only onCreate runs here; the binder from onBind is registered for AppService's
        // component, so this run's binds of AppService reach this instance.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        services.add(service);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AppService.class), service.onBind(null));
        // LinkedHashMap keeps the SKUs in this insertion order.
        Map<String, String> prices = new LinkedHashMap<>();
        prices.put("ugv_donate_1_dollar", "1.00 EUR");
        prices.put("ugv_donate_2_dollar", "2.00 EUR");
        prices.put("ugv_donate_3_dollar", "3.00 EUR");
        prices.put("ugv_donate_4_dollar", "4.00 EUR");
        prices.put("ugv_donate_5_dollar", "5.00 EUR");
        prices.put("ugv_donate_10_dollar", "9.50 EUR");
        prices.put("ugv_item_logo", "2.00 EUR");
        billing = new PlayBillingStandIn(app(), prices);
        // This answers the billing bind intent that carries this action and the
        // com.android.vending package.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return service;
    }

    /** Gives the activity's TextureView its surface, as the display does once it is laid out. */
    public static void surfaceAvailable(Activity activity) {
        TextureView view = activity.findViewById(R.id.textureView);
        // An activity that has not installed its listener gets no surface, and nothing happens.
        if (view.getSurfaceTextureListener() == null) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        view.setSurfaceTexture(surface);
        // The listener is called directly with the view's laid-out size, as the framework would
        // once the surface exists; the 200 ms of idling then lets the work it posts run.
        view.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        idle(200);
    }

    /** Lets time pass on the main looper, in steps of 100 ms. */
    public static void idle(long millis) {
        // Time passes in whole 100 ms steps, rounding up: idle(250) runs 3 steps, or 300 ms, and
        // idle(0) runs none.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Lets time pass in steps of 100 ms, each with a pause for the app's background threads, until
     * done holds after a step or timeoutMillis have passed; returns whether done holds.
     */
    public static boolean await(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // Each step sleeps 100 ms of real time for background threads, advances the looper 100 ms,
        // then checks done. done is never checked before the first step, and a timeout of 0 or
        // less returns false at once; await(x, 5000) runs at most 50 steps.
        for (long t = 0; t < timeoutMillis; t += 100) {
            Thread.sleep(100);
            idle(100);
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Lets time pass while the camera delivers a frame every 100 ms. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            // Each step delivers one frame, gives the processing threads 20 ms of real time, then
            // advances the looper 100 ms; run(3000) delivers 30 frames.
            CameraSource.deliverFrame();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** What the screen shows: the visible views with their texts, the toasts and the dialogs. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen:\n");
        describe(activity.getWindow().getDecorView(), "  ", out);
        // The latest toast is reported even if it has already disappeared, since only whether one
        // exists is checked.
        if (ShadowToast.getLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and have since been dismissed are left out.
            if (dialog.isShowing()) {
                out.append("Dialog:\n");
                describe(dialog.getWindow().getDecorView(), "  ", out);
            }
        }
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getId() > 0 leaves out NO_ID; ids without a resource entry give null from resourceName.
        String id = view.getId() > 0 ? resourceName(view.getId()) : null;
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // A view is listed only if it has a named id or non-empty text. Only listed views indent
        // their children, so a child of an unlisted container appears at that container's depth.
        if (id != null || text) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) out.append(" #").append(id);
            if (text) out.append(" \"").append(((TextView) view).getText()).append('"');
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), id != null || text ? indent + "  " : indent, out);
            }
        }
    }

    private static String resourceName(int id) {
        try {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids
            // with no entry, and those ids count as unnamed.
            return app().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a window that is not yet laid out has a
        // width or height of 0, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the parent folder the file names, such as target, before writing.
        file.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
