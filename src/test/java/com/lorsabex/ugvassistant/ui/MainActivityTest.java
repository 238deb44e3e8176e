/*
 * Exercises MainActivity under Robolectric: a normal start-up, a denied or cancelled camera
 * request, and the first-run tour followed by the camera height and car width dialogs. It also
 * covers the voice and settings buttons. start sets the firstrun preference before Host.startMain
 * builds the activity, so each test chooses whether the tour runs. The controller is built only
 * once start-up gets past the permissions and, on a first run, past both dialogs; until then it
 * stays null.
 */
package com.lorsabex.ugvassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.detectmodules.obstacledetection.TFLiteObjectDetection;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class MainActivityTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    private static MainActivity start(boolean firstRun) {
        // The preference must be set before the activity is built, since the activity reads it at
        // start-up to decide whether the tour runs.
        Host.prefs("firstrun", firstRun);
        MainActivity activity = Host.startMain(false).get();
        Host.idle(200);
        return activity;
    }

    @Test
    public void startLoadsTheLibrariesAndShowsTheMainScreen() throws Exception {
        MainActivity activity = start(false);
        // App loaded OpenCV's natives and ugvlib, and set its handler
        assertEquals(1, new Mat(1, 1, CvType.CV_8UC1).rows());
        ByteBuffer rgb = ByteBuffer.allocateDirect(3);
        TFLiteObjectDetection.create(activity.getAssets()).rgbIntToByte(new int[]{0xff102030}, rgb);
        assertEquals(0x30, rgb.get(2));
        assertNotNull(App.getHandler());

        assertNotNull(activity.controller);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals("km/h", ((android.widget.TextView) activity.findViewById(R.id.gpsLabelText)).getText().toString());
        // A long click on the record button shows the tour_record text as a toast.
        activity.findViewById(R.id.recordButton).performLongClick();
        assertEquals(activity.getString(R.string.tour_record), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedCameraPermissionFinishesTheScreen() {
        Host.prefs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.controller);
        // One denied permission among the results is enough to finish the screen with the
        // rejection toast, even though CAMERA itself is granted.
        activity.onRequestPermissionsResult(83, new String[]{"android.permission.CAMERA", "w"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_rejected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledCameraRequestBuildsNoController() {
        // GPS speed on: the location request is pending, so the camera request is cancelled
        Host.prefs("prefGpsSpeed", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.controller);
        // No controller, yet the screen stays open: a cancelled camera request is not handled as a
        // denial.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstRunWalksTheTourThenAsksCameraHeightAndCarWidth() {
        MainActivity activity = start(true);
        assertNull(activity.controller);
        View next = activity.findViewById(R.id.textTipsNext);
        next.performClick();
        next.performClick();
        activity.findViewById(R.id.textTipsPrev).performClick();
        // Two steps forward and one back leave tipStep at 1, and step 1 selects the second tab, so
        // steps count from zero.
        assertEquals(1, activity.tipStep);
        assertTrue(activity.findViewById(R.id.tab_2).isSelected());
        assertFalse(activity.findViewById(R.id.tab_1).isSelected());
        // Ten more clicks run past the last tip whatever the tip count, after which the tips are
        // hidden and the height dialog is the latest one shown.
        for (int i = 0; i < 10; i++) {
            next.performClick();
        }
        Host.idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.tipsWrapper).getVisibility());

        AlertDialog height = (AlertDialog) ShadowDialog.getLatestDialog();
        // 50 is below the 80 to 400 cm range, so the toast names the range and the dialog stays
        // open. 95 is inside, so it is saved and the dialog closes.
        enter(height, "50");
        assertEquals(activity.getString(R.string.value_should_in_range, 80, 400) + " cm",
                ShadowToast.getTextOfLatestToast());
        assertTrue(height.isShowing());
        enter(height, "95");
        assertFalse(height.isShowing());
        assertEquals(95, Preferences.getCameraHeight());

        AlertDialog width = (AlertDialog) ShadowDialog.getLatestDialog();
        // The car width range is 140 to 250 cm: 300 is refused with the range toast, 190 is kept.
        // Only after this second valid value is firstrun cleared and the controller built.
        enter(width, "300");
        assertEquals(activity.getString(R.string.value_should_in_range, 140, 250) + " cm",
                ShadowToast.getTextOfLatestToast());
        enter(width, "190");
        assertFalse(width.isShowing());
        Host.idle(100);
        assertEquals(190, Preferences.getCarWidth());
        assertFalse(Preferences.isFirstRun());
        assertNotNull(activity.controller);
        assertTrue(activity.findViewById(R.id.voiceButton).hasOnClickListeners());
    }

    private static void enter(AlertDialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.input)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    @Test
    public void theVoiceButtonTogglesTheAssistantAndSettingsLeaveForThePreferences() {
        MainActivity activity = start(false);
        View voice = activity.findViewById(R.id.voiceButton);
        // The current value is read rather than assumed. A click flips it, and the background then
        // shows the pressed drawable when the assistant turns on and the plain one when it turns
        // off.
        boolean on = Preferences.isVoiceAssistant();
        voice.performClick();
        assertEquals(!on, Preferences.isVoiceAssistant());
        assertEquals(shadowOf(voice.getBackground()).getCreatedFromResId(),
                on ? R.drawable.square_rounded_transparent : R.drawable.square_rounded_transparent_pressed);

        // The service is read only after Host.surfaceAvailable, before which the controller's
        // service is not expected to exist.
        Host.surfaceAvailable(activity);
        AppService service = activity.controller.service;
        assertNotNull(service);
        activity.findViewById(R.id.settingsButton).performClick();
        // Leaving for settings marks the service as stopping, starts PreferencesActivity and
        // finishes the main screen.
        assertTrue(service.stopping);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
