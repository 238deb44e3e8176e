/*
 * Runs the main driving screen. It builds the FrameProcessor2 pipeline once camera and storage
 * permissions are granted, and its toolbar buttons switch recording, GPS speed, voice, and sign,
 * lane and distance detection on or off. It shuts the pipeline down step by step in onStop and
 * onDestroy. On the first run, a TourSequence overlay walks through the buttons, using the shared
 * tipStep field with updateTips and showTip. In that case onCreate attaches no click listeners and
 * onClick ignores taps. Views come through findCachedView, and stored Preferences decide the
 * starting button states and which detectors are restored. onStart sets the App initialized flag
 * to true and onStop sets it back to false.
 */
package com.lorsabex.ugvassistant.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.processing.FrameProcessor2;
import app.processing.ViewIds;
import app.detect.LaneDetector;
import app.detect.SignDetector;
import app.monitor.GpsDialogDismissListener;
import app.monitor.GpsListener;
import app.monitor.OrientationListener;
import app.monitor.SetFlagOnClickListener;
import app.settings.ActivityCallbackListener;
import app.settings.ActivityListener;
import app.settings.ButtonClickListener;
import app.settings.ConfigChangeListener;
import app.settings.PermissionCallback;
import app.settings.SpeedUpdateListener;
import app.recordings.ui.DualInputShowListener;
import app.recordings.ui.RecordedVideosDialog;
import app.recordings.ui.SingleInputShowListener;
import app.ui.fade.SignHistoryView;
import app.util.AppUtils;
import app.util.BeepPlayer;
import app.util.Preferences;
import app.util.Purchase;
import app.tour.showcase.TourSequence;
import app.screen.PointProvider;
import app.screen.ViewCenterPointProvider;
import unnamed.CounterClickListener;
import unnamed.DialogDismissListener;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.views.TextOutline;
import com.lorsabex.ugvassistant.views.Trajectory;

import java.util.HashMap;

import org.opencv.core.Mat;

/**
 * One instance serves as the click and long-click listener for every toolbar button, and the
 * handlers branch on the view id.
 */
public final class MainActivity extends AppCompatActivity implements 
        View.OnClickListener, View.OnLongClickListener {
    
    /**
     * Created lazily by findCachedView. It is a raw map from the boxed view id to the View found
     * for it.
     */
    public HashMap viewCache;
    /**
     * Stays null until initController runs, which needs both permissions and a finished first run;
     * each use in this class checks it for null first.
     */
    public FrameProcessor2 controller;
    /**
     * Created on the first call to requestLocationAccess that finds both location permissions, and
     * kept for later calls.
     */
    public GpsListener locationTracker;
    /**
     * Assigned only in onCreate on the first run; updateTips and showTip use it without a null
     * check, so they must only run while the tour exists.
     */
    public TourSequence tourSequence;
    /**
     * Set only by initOverlay when the donate popup preference is on. It receives results for
     * request code 143, and is released in onDestroy and before leaving for settings.
     */
    public Purchase settingsHelper;
    /**
     * onStop reads this to decide whether a running recording may keep going after the screen is
     * left.
     */
    public boolean backPressed;
    /**
     * The content root of the layout, handed to FrameProcessor2 when the pipeline is built.
     */
    public View viewRoot;
    /**
     * Current tour step. Values 0 to 10 pick a page and tab in updateTips, and any other value
     * ends the tour. Its default of 0 matches the record tip that onCreate shows first.
     */
    public int tipStep;

    /**
     * Built with this activity when the field is initialized; onCreate registers it as a local
     * receiver and onDestroy unregisters it.
     */
    public final PermissionCallback permissionCallback = new PermissionCallback(this);

    // callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 143 with non-null data is forwarded, and only while the purchase
        // helper exists; all other results stop after super.
        if (data != null && requestCode == 143 && settingsHelper != null) {
            settingsHelper.handleActivityResult(data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity stops later, so onStop already sees this flag as true when the user left
        // with Back.
        backPressed = true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // While the first-run flag is set, no toolbar action runs, even if a click listener is
            // attached.
            if (!Preferences.isFirstRun()) {
                switch (view.getId()) {
                case R.id.recordButton:
                    if (controller != null) {
                        // Restarts recording through the service owned by the pipeline; nothing
                        // happens before the pipeline or its service exists.
                        AppService service = controller.service;
                        if (service != null) {
                            service.restartRecording();
                        }
                    }
                    break;
                case R.id.gpsButton:
                    // When GPS speed is on, the tap turns it off: updates stop, the speed text is
                    // cleared, the button looks released and the preference is saved as false.
                    // When it is off, requestLocationAccess handles the permissions, the dialog
                    // and the start.
                    if (Preferences.isGpsSpeed()) {
                        if (locationTracker != null) {
                            locationTracker.stopUpdates();
                        }
                        TextOutline text = (TextOutline) findCachedView(ViewIds.locationText);
                        text.setText(null);
                        setButtonPressed(view, false);
                        Preferences.setGpsSpeed(false);
                        break;
                    }
                    requestLocationAccess();
                    break;
                case R.id.voiceButton:
                    // Both calls read the preference before it changes, so the button shows the
                    // new state and the stored flag then flips to match. For example, with voice
                    // off the button is drawn pressed and the preference becomes true.
                    setButtonPressed(view, !Preferences.isVoiceAssistant());
                    Preferences.setVoiceAssistant(!Preferences.isVoiceAssistant());
                    break;
                case R.id.videosPopupButton:
                    new RecordedVideosDialog(this);
                    break;
                case R.id.signButton:
                    // The sign, lane and distance buttons follow one rule. On Android 5.0 or
                    // later, or when the assist warning preference is off, the detector is set to
                    // the opposite of its stored preference. Otherwise the assist dialog is shown
                    // for this button instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            || !Preferences.isAssistWarning()) {
                        if (controller != null) {
                            controller.setSignDetection(!Preferences.isSignDetection());
                        }
                        break;
                    } else {
                        showAssistDialog(view);
                    }
                    break;
                case R.id.lanesButton:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            || !Preferences.isAssistWarning()) {
                        if (controller != null) {
                            controller.setLanesEnabled(!Preferences.isLanes());
                        }
                        break;
                    } else {
                        showAssistDialog(view);
                    }
                    break;
                case R.id.distanceCtrlButton:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            || !Preferences.isAssistWarning()) {
                        if (controller != null) {
                            controller.setObstacleDetection(!Preferences.isDistanceCtrl());
                        }
                        break;
                    } else {
                        showAssistDialog(view);
                    }
                    break;
                case R.id.settingsButton:
                    // Before opening settings, the recording service is shut down and dropped,
                    // ignoring an IllegalArgumentException from shutdown. The purchase helper is
                    // also released, then PreferencesActivity starts and this screen finishes.
                    if (controller != null && controller.service != null) {
                        try {
                            controller.service.shutdown(false);
                            controller.service = null;
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }
                    }
                    if (settingsHelper != null) {
                        settingsHelper.release();
                    }
                    settingsHelper = null;
                    startActivity(new Intent(this, PreferencesActivity.class));
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation preference 1, 2 and 3 map to reverse landscape, portrait and reverse
        // portrait. Any other value leaves the requested orientation unchanged.
        if (Preferences.getOrientation() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (Preferences.getOrientation() == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Preferences.getOrientation() == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }

        setContentView(R.layout.activity_main);
        // While this activity is in front, the hardware volume keys adjust STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        viewRoot = findViewById(android.R.id.content);

        Window window = getWindow();
        if (window != null) {
            // Keeps the display from sleeping while the screen is shown; onResume adds the same
            // flag again.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The receiver listens for these two local broadcast actions until onDestroy unregisters
        // it.
        AppUtils.registerLocalReceiver(permissionCallback, new String[]{
                "com.lorsabex.ugvassistant.permission_audio", "com.lorsabex.showguide.frame"});

        // Restores the pressed look of the voice button from its saved preference; the other
        // buttons keep their layout background here.
        if (Preferences.isVoiceAssistant()) {
            FrameLayout voiceButton = (FrameLayout) findCachedView(ViewIds.voiceButton);
            setButtonPressed(voiceButton, true);
        }
        // Below Android 5.0, when the assist option is off, the three detector buttons are hidden
        // and their preferences are forced off, so the stored state matches the hidden buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP 
            && !Preferences.isAssistOn()) {
            FrameLayout lanesButton = (FrameLayout) findCachedView(ViewIds.lanesButton);
            lanesButton.setVisibility(View.GONE);

            FrameLayout signButton = (FrameLayout) findCachedView(ViewIds.signButton);
            signButton.setVisibility(View.GONE);

            FrameLayout distanceCtrlButton = (FrameLayout) findCachedView(ViewIds.distanceCtrlButton);
            distanceCtrlButton.setVisibility(View.GONE);

            Preferences.setLanes(false);
            Preferences.setDistanceCtrl(false);
            Preferences.setSignDetection(false);
        }
        // The date/time and location labels get white text at 75% opacity with a 5-pixel black
        // shadow, and the location label is also marked selected.
        TextView text = (TextOutline) findCachedView(ViewIds.dateTimeText);
        text.setTextColor(AppUtils.getColor(R.color.colorWhite));
        text.setAlpha(0.75F);
        text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
        text = (TextOutline) findCachedView(ViewIds.locationText);
        text.setTextColor(AppUtils.getColor(R.color.colorWhite));
        text.setAlpha(0.75F);
        text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
        text.setSelected(true);

        // Resumes GPS speed tracking if it was on before; without location permission this starts
        // the request with code 80.
        if (Preferences.isGpsSpeed()) {
            requestLocationAccess();
        }
        // The speed label switches to mph only when imperial units are preferred; otherwise the
        // layout text stays.
        if (Preferences.isMphUnits()) {
            text = (TextView) findCachedView(ViewIds.gpsLabelText);
            text.setText(R.string.mph);
        }

        boolean hasCam = AppUtils.hasPermission(Manifest.permission.CAMERA);
        // The storage check runs only if the camera is granted. If either permission is missing,
        // both are requested together with code 83, and the pipeline is built later in
        // onRequestPermissionsResult.
        boolean hasWrite = hasCam && AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasCam && hasWrite) {
            // On the first run no pipeline is built here, even with both permissions granted.
            if (!Preferences.isFirstRun()) {
                initController();
            }
        } else {
            String[] permList = new String[]{Manifest.permission.CAMERA, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permList, 83);
        }

        // Long-press hints go on all eight buttons in every case, while click listeners are
        // attached only outside the first run.
        FrameLayout voiceButton = (FrameLayout) findCachedView(ViewIds.voiceButton);
        voiceButton.setOnLongClickListener(this);
        FrameLayout gpsButton = (FrameLayout) findCachedView(ViewIds.gpsButton);
        gpsButton.setOnLongClickListener(this);
        FrameLayout settingsButton = (FrameLayout) findCachedView(ViewIds.settingsButton);
        settingsButton.setOnLongClickListener(this);
        FrameLayout recordButton = (FrameLayout) findCachedView(ViewIds.recordButton);
        recordButton.setOnLongClickListener(this);
        FrameLayout videosPopupButton = (FrameLayout) findCachedView(ViewIds.videosPopupButton);
        videosPopupButton.setOnLongClickListener(this);
        FrameLayout signButton = (FrameLayout) findCachedView(ViewIds.signButton);
        signButton.setOnLongClickListener(this);
        FrameLayout distanceCtrlButton = (FrameLayout) findCachedView(ViewIds.distanceCtrlButton);
        distanceCtrlButton.setOnLongClickListener(this);
        FrameLayout lanesButton = (FrameLayout) findCachedView(ViewIds.lanesButton);
        lanesButton.setOnLongClickListener(this);

        if (Preferences.isFirstRun()) {
            // The tour overlay is added as the last child of the content root, so it is drawn
            // above the other views, and it is set not to block touches.
            TourSequence tour = new TourSequence(this, false);
            tour.setTarget(PointProvider.FARTHEST);
            ViewGroup root = findViewById(android.R.id.content);
            int index = root.getChildCount();
            tour.setBlocksTouches(false);
            TourSequence.addToParent(tour, root, index);
            tourSequence = tour;
            RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
            wrapper.setVisibility(View.VISIBLE);
            // The first page targets the record button, which matches tipStep 0.
            showTip(recordButton, R.string.tour_record, R.string.tour_record_desc);
            // The tab row is reset by looking up tab_1 through tab_11 by name and clearing each
            // one, then tab_(tipStep + 1) is selected. With tipStep 0 that is tab_1, and
            // updateTips repeats the same loop.
            if (tipStep >= 0 && 10 >= tipStep) {
                int i = 1;
                do {
                    int id = getResources().getIdentifier("tab_" + i, "id", getPackageName());
                    View tab = wrapper.findViewById(id);
                    tab.setSelected(false);
                    i++;
                } while (i <= 11);

                int id = getResources().getIdentifier("tab_" + (tipStep + 1), "id", getPackageName());
                View tab = wrapper.findViewById(id);
                tab.setSelected(true);
            }

            text = (TextView) findCachedView(ViewIds.textTipsNext);
            text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
            text = (TextView) findCachedView(ViewIds.textTipsClose);
            text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
            text = (TextView) findCachedView(ViewIds.textTipsPrev);
            text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
            // One alpha animation, from full to 80% opacity, is shared by the three tip navigation
            // listeners, which differ only in their first argument: 0 for next, 1 for close and 2
            // for previous.
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.8f);

            TextView textNext = (TextView) findCachedView(ViewIds.textTipsNext);
            textNext.setOnClickListener(new CounterClickListener(0, this, alpha));
            TextView textClose = (TextView) findCachedView(ViewIds.textTipsClose);
            textClose.setOnClickListener(new CounterClickListener(1, this, alpha));
            TextView textPrev = (TextView) findCachedView(ViewIds.textTipsPrev);
            textPrev.setOnClickListener(new CounterClickListener(2, this, alpha));
        } else {
            // Outside the first run the buttons take taps at once, and the purchase helper is
            // created when the donate popup preference is on.
            setClickListeners();
            if (Preferences.isDonatePopup()) {
                initOverlay();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each OpenCV Mat held by the pipeline and sign detector is released explicitly to free
        // its native buffer, and null Mats are skipped.
        FrameProcessor2 proc = controller;
        if (proc != null) {
            Mat frameMat = proc.frameMat;
            if (frameMat != null) {
                frameMat.release();
            }
            SignDetector signs = proc.signs;
            Mat mat = signs.frame;
            if (mat != null) {
                mat.release();
            }
            mat = signs.frame2;
            if (mat != null) {
                mat.release();
            }
            mat = signs.grayFrame;
            if (mat != null) {
                mat.release();
            }
            mat = signs.grayFrame2;
            if (mat != null) {
                mat.release();
            }
            // The sign detector's text-to-speech is shut down, and the lane detector's gray and
            // edge Mats are released when a lane processor exists.
            signs.speaker.shutdownTts();
            LaneDetector lanes = proc.laneProcessor;
            if (lanes != null) {
                lanes.gray.release();
                lanes.edges.release();
            }
        }
        // GPS updates stop and the purchase helper is released. The local receiver registered in
        // onCreate is removed last.
        GpsListener tracker = locationTracker;
        if (tracker != null) {
            tracker.stopUpdates();
        }
        Purchase purchase = settingsHelper;
        if (purchase != null) {
            purchase.release();
        }
        AppUtils.unregisterLocalReceiver(permissionCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 80: location, 82: audio recording, 83: camera and storage
        switch (requestCode) {
            case 80:
                // Any denied location entry stops here. When all are granted,
                // requestLocationAccess runs again and this time finds both permissions.
                for (int value : grantResults) {
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                requestLocationAccess();
                return;
            case 83:
                // An empty result is a cancelled request (another one was pending): nothing is
                // granted, so no controller is built.
                if (grantResults.length == 0) {
                    return;
                }
                // A single denial among camera and storage closes the screen with a toast, because
                // the flag stays set once any entry fails.
                boolean denied = false;
                for (int value : grantResults) {
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                    }
                }

                if (denied) {
                    AppUtils.postShortToast(R.string.permission_rejected);
                    finish();
                } else {
                    if (!Preferences.isFirstRun()) {
                        // onStart has already run while the controller was null, so onResume is
                        // called here by hand to start the new pipeline.
                        initController();
                        if (controller != null) {
                            controller.onResume();
                        }
                    }
                }
                return;
            case 82:
                // Any denied audio entry turns audio recording off. The start_after_permission
                // broadcast is sent in both cases, so the waiting start goes on with or without
                // sound.
                for (int value : grantResults) {
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        Preferences.setRecordAudio(false);
                        break;
                    }
                }
                AppUtils.sendLocalBroadcastAction("com.lorsabex.ugvassistant.start_after_permission");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared first; onStart sets it back to true.
        App.Companion.setInitialized(false);

        FrameProcessor2 proc = controller;
        if (proc != null) {
            boolean leftWithBack = backPressed;
            proc.signs.speaker.tts.stop();
            AppService service = proc.service;
            if (service != null) {
                // Recording may continue only if it is running and the user did not leave with
                // Back, for example when another app comes to the front. Then the service is kept
                // and only its stream mute is set from App.initialized. Otherwise the service is
                // shut down, ignoring an IllegalStateException.
                if (service.isRecording() && !leftWithBack) {
                    service = proc.service;
                    if (service != null) {
                        service.setStreamMuted(App.initialized);
                    }
                } else {
                    try {
                        proc.service.shutdown(true);
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                }
            }

            // The orientation sensor listener and any pending safe-zone runnable are removed, so
            // neither fires while the screen is stopped.
            OrientationListener listener = proc.sensorListener;
            if (listener != null) {
                listener.sensorManager.unregisterListener(listener);
            }
            Runnable runnable = proc.safeZoneRunnable;
            if (runnable != null) {
                AppUtils.removeMainThreadCallback(runnable);
            }

            // The three detector preferences are read before the detectors are switched off and
            // written back afterwards. Whatever those setters store, the saved choices stay as
            // they were before the stop.
            boolean isDistance = Preferences.isDistanceCtrl();
            boolean isSignDet = Preferences.isSignDetection();
            boolean isLanes = Preferences.isLanes();

            proc.setObstacleDetection(false);
            proc.setSignDetection(false);
            proc.setLanesEnabled(false);

            Preferences.setDistanceCtrl(isDistance);
            Preferences.setSignDetection(isSignDet);
            Preferences.setLanes(isLanes);

            BeepPlayer beepPlayer = proc.beepPlayer;
            if (beepPlayer != null) {
                // prepared is cleared first. If stop, reset or release throws
                // IllegalStateException, the remaining calls are skipped, but the reference is
                // still dropped, so no beep player is kept after a stop.
                beepPlayer.prepared = false;
                try {
                    beepPlayer.player.stop();
                    beepPlayer.player.reset();
                    beepPlayer.player.release();
                } catch (IllegalStateException e) {
                    // ignored
                }
                proc.beepPlayer = null;
            }

            Trajectory trajectory = proc.trajectory;
            if (trajectory != null) {
                trajectory.clearTrajectory();
            }
            SignDetector signs = proc.signs;
            if (signs != null) {
                SignHistoryView history = signs.signHistory;
                // The sign history is reset only once the view reports ready, going over each of
                // its slotCount slots.
                if (history.ready) {
                    int slotCount = history.slotCount;
                    int i = 0;
                    while (i < slotCount) {
                        AnimatorSet set = history.animators[i];
                        // A running animator is cancelled before the image is moved, so it cannot
                        // move the image again after the reset.
                        if (set.isRunning()) {
                            set = history.animators[i];
                            set.cancel();
                        }
                        // A shifted image is snapped back to x 0 with a zero-duration animator.
                        // Each slot is then marked free with no offset and its image hidden.
                        if (history.offsets[i] != 0.0F) {
                            ImageView shiftedImage = history.images[i];
                            ObjectAnimator moveBack = ObjectAnimator.ofFloat(shiftedImage, "x", 0.0F);
                            moveBack.setInterpolator(new LinearInterpolator());
                            moveBack.setDuration(0L);
                            moveBack.start();
                        }
                        history.offsets[i] = 0.0F;
                        history.occupied[i] = false;
                        ImageView image = history.images[i];
                        image.setVisibility(View.GONE);
                        ++i;
                    }
                }
            }
        }
    }

    // utils
    public final void updateTips() {
        // The tip page text and image are hidden first; only steps 9 and 10 show them again.
        TextView text = (TextView) findCachedView(ViewIds.textTips);
        text.setVisibility(View.INVISIBLE);
        ImageView imageTips = (AppCompatImageView) findCachedView(ViewIds.imageTips);
        imageTips.setVisibility(View.INVISIBLE);

        FrameLayout fr;
        // Steps 0 to 8 point the tour at one toolbar view each, steps 9 and 10 show a full tip
        // page, and any other value, such as 11 or a negative number, ends the tour.
        switch (tipStep) {
            default: {
                // Ending the tour hides and dismisses the overlay and removes the tip wrapper. It
                // then builds two setup dialogs but shows only the camera height one. The car
                // width dialog is passed to the height dialog's show and dismiss listeners, and
                // the width dialog's dismiss listener gets the ActivityCallbackListener.
                tourSequence.setVisibility(View.INVISIBLE);
                tourSequence.dismiss();
                RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
                wrapper.setVisibility(View.GONE);
                ActivityCallbackListener callback = new ActivityCallbackListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Dialog titles are HTML with a font colour tag, turned into styled text by
                // AppUtils.fromHtml.
                String title = "<font color='#009688'>" 
                        + getString(R.string.set_car_width) + "</font>";
                builder.setTitle(AppUtils.fromHtml(title));
                // With null listeners, tapping either button only dismisses the dialog by default.
                builder.setPositiveButton(R.string.set, null);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setIcon(R.drawable.ic_car_width);
                AlertDialog widthDialog = builder.create();
                // Both dialogs inflate the same input layout, and each field is prefilled with the
                // current stored value.
                View widthView = View.inflate(this, R.layout.dialog_setup_camera_height, null);
                EditText widthInput = widthView.findViewById(R.id.input);
                widthInput.setText(String.valueOf(Preferences.getCarWidth()));
                widthDialog.setView(widthView);
                widthDialog.setOnShowListener(new SingleInputShowListener(widthInput, this, widthDialog));

                builder = new AlertDialog.Builder(this);
                title = "<font color='#009688'>" 
                        + getString(R.string.set_camera_height) + "</font>";
                builder.setTitle(AppUtils.fromHtml(title));
                builder.setPositiveButton(R.string.set, null);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setIcon(R.drawable.ic_camera_setup_height);
                AlertDialog heightDialog = builder.create();
                View heightView = View.inflate(this, R.layout.dialog_setup_camera_height, null);
                EditText heightInput = heightView.findViewById(R.id.input);
                heightInput.setText(String.valueOf(Preferences.getCameraHeight()));
                heightDialog.setView(heightView);
                heightDialog.setOnShowListener(
                        new DualInputShowListener(heightInput, this, heightDialog, widthDialog));
                heightDialog.setOnDismissListener(new DialogDismissListener(0, widthDialog));
                widthDialog.setOnDismissListener(new DialogDismissListener(1, callback));
                heightDialog.show();
                break;
            }
            case 0:
                fr = (FrameLayout) findCachedView(ViewIds.recordButton);
                showTip(fr, R.string.tour_record, R.string.tour_record_desc);
                break;
            case 1:
                fr = (FrameLayout) findCachedView(ViewIds.videosPopupButton);
                showTip(fr, R.string.tour_videos, R.string.tour_videos_desc);
                break;
            case 2:
                fr = (FrameLayout) findCachedView(ViewIds.gpsWrapper);
                showTip(fr, R.string.tour_gps_value, R.string.tour_gps_value_desc);
                break;
            case 3:
                fr = (FrameLayout) findCachedView(ViewIds.distanceCtrlButton);
                showTip(fr, R.string.tour_vehicle, R.string.tour_vehicle_desc);
                break;
            case 4:
                fr = (FrameLayout) findCachedView(ViewIds.lanesButton);
                showTip(fr, R.string.tour_lane, R.string.tour_lane_desc);
                break;
            case 5:
                fr = (FrameLayout) findCachedView(ViewIds.signButton);
                showTip(fr, R.string.tour_signs, R.string.tour_signs_desc);
                break;
            case 6:
                fr = (FrameLayout) findCachedView(ViewIds.voiceButton);
                showTip(fr, R.string.tour_volume, R.string.tour_volume_desc);
                break;
            case 7:
                fr = (FrameLayout) findCachedView(ViewIds.gpsButton);
                showTip(fr, R.string.tour_gps, R.string.tour_gps_desc);
                break;
            case 8:
                fr = (FrameLayout) findCachedView(ViewIds.settingsButton);
                showTip(fr, R.string.tour_settings, R.string.tour_settings_desc);
                break;
            // Step 10 shows the phone charger tip. Side padding is xdpi / 160 * 40, so an xdpi of
            // 320 gives 80 px on the sides, 160 px on top and 0 at the bottom.
            case 10: {
                tourSequence.setVisibility(View.INVISIBLE);
                RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
                wrapper.findViewById(R.id.tipsWrapper)
                        .setBackgroundColor(AppUtils.getColor(R.color.background_tip_screen));
                imageTips.setColorFilter(AppUtils.getColor(R.color.colorGreen));
                text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
                imageTips.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                Resources resources = getResources();
                float exactPadding = resources.getDisplayMetrics().xdpi / 160 * 40;
                int padding = Math.round(exactPadding);
                int paddingTop = padding + padding;
                imageTips.setPadding(padding, paddingTop, padding, 0);
                imageTips.setImageResource(R.drawable.ic_tips_phone_charger);
                text.setText(R.string.tips_phone_charger);
                break;
            }
            case 9: {
                // Step 9 shows the camera setup tip with a factor of 25, so an xdpi of 320 gives
                // 50 px side padding and 100 px on top. The NaN check stops here before
                // Math.round, which would turn NaN into 0.
                tourSequence.setVisibility(View.INVISIBLE);
                RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
                wrapper.setBackgroundColor(AppUtils.getColor(R.color.background_tip_screen));
                imageTips.setColorFilter(AppUtils.getColor(R.color.colorGreen));
                text.setShadowLayer(5, 0, 0, AppUtils.getColor(R.color.black));
                imageTips.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                Resources resources = getResources();
                float exactPadding = resources.getDisplayMetrics().xdpi / 160 * 25;
                if (Float.isNaN(exactPadding)) {
                    throw new IllegalArgumentException("Cannot round NaN value.");
                }
                int padding = Math.round(exactPadding);
                int paddingTop = padding + padding;
                imageTips.setPadding(padding, paddingTop, padding, 0);
                imageTips.setImageResource(R.drawable.ic_tips_camera_setup);
                text.setText(R.string.tips_camera_text);
                break;
            }
        }
        // Updates the tab row the same way as onCreate, for steps 0 to 10 only; for example,
        // tipStep 9 selects tab_10.
        if (tipStep >= 0 && 10 >= tipStep) {
            int i = 1;
            do {
                int id = getResources().getIdentifier("tab_" + i, "id", getPackageName());
                RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
                View tab = wrapper.findViewById(id);
                tab.setSelected(false);
                ++i;
            } while (i <= 11);

            int id = getResources().getIdentifier("tab_" + (tipStep + 1), "id", getPackageName());
            RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
            View tab = wrapper.findViewById(id);
            tab.setSelected(true);
        }
    }

    public final void initOverlay() {
        // The helper is given this activity and a ConfigChangeListener built on it.
        settingsHelper = new Purchase(this, new ConfigChangeListener(this));
    }

    public final void showTip(View target, int title, int desc) {
        RelativeLayout wrapper = (RelativeLayout) findCachedView(ViewIds.tipsWrapper);
        // Clears the background that steps 9 and 10 set on the wrapper. The tour then targets the
        // centre of the given view, gets new texts, opens only if not yet showing, and is made
        // visible again after those steps hid it.
        wrapper.setBackground(null);

        TourSequence tour = tourSequence;
        tour.changeTarget(new ViewCenterPointProvider(target), true);
        String titleStr = getString(title);
        tour.setContentTitle(titleStr);
        String descStr = getString(desc);
        tour.setContentText(descStr);
        if (!tour.isShowing()) {
            tour.show();
        }
        tour.setVisibility(View.VISIBLE);
    }

    public final void showAssistDialog(View button) {
        // The tapped button is handed to the positive button's listener, so enabling the assist
        // can act on that detector.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_assistant)
                .setTitle(R.string.assist_on)
                .setMessage(R.string.assist_on_sum)
                .setPositiveButton(R.string.enable, new ButtonClickListener(this, button))
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public final void initController() {
        // Builds the pipeline on the content root. It is called from onCreate when permissions are
        // already granted and after a successful camera and storage request.
        ActivityListener listener = new ActivityListener(this);
        controller = new FrameProcessor2(this, viewRoot, listener);
    }

    public final void requestLocationAccess() {
        // Both fine and coarse location are required. If either is missing, both are requested
        // with code 80, and that result calls back here.
        if (AppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) 
                && AppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (locationTracker == null) {
                SpeedUpdateListener listener = new SpeedUpdateListener(this);
                locationTracker = new GpsListener(this, listener);
            }
            GpsListener tracker = locationTracker;
            if (tracker != null) {
                // On a first GPS click with the accuracy preference off, a yes/no dialog asks
                // first, and its dismiss listener gets the tracker. Otherwise updates start now,
                // the button is refreshed and a toast confirms it.
                if (Preferences.isGpsFirstClick() && !Preferences.isGpsAccuracy()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.gps_net)
                            .setMessage(R.string.gps_net_summary)
                            .setPositiveButton(R.string.yes, SetFlagOnClickListener.INSTANCE)
                            .setNegativeButton(R.string.no, null);
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new GpsDialogDismissListener(tracker));
                    dialog.show();
                } else {
                    tracker.startUpdates();
                    ((SpeedUpdateListener) tracker.callback).refreshGpsButton();
                    AppUtils.postShortToast(R.string.gps_activated_for_speed_detection);
                }
            }
        } else {
            String[] permList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, 
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, permList, 80);
        }
    }

    /**
     * Shows the toggle state by swapping between the pressed and normal rounded backgrounds.
     */
    public final void setButtonPressed(View button, boolean pressed) {
        Drawable background;
        if (pressed) {
            background = ContextCompat.getDrawable(this, 
                    R.drawable.square_rounded_transparent_pressed);
        } else {
            background = ContextCompat.getDrawable(this, 
                    R.drawable.square_rounded_transparent);
        }
        button.setBackground(background);
    }

    public final void setClickListeners() {
        // Sends taps on all eight toolbar buttons to onClick; onCreate calls it only outside the
        // first run.
        FrameLayout voiceButton = (FrameLayout) findCachedView(ViewIds.voiceButton);
        voiceButton.setOnClickListener(this);
        FrameLayout gpsButton = (FrameLayout) findCachedView(ViewIds.gpsButton);
        gpsButton.setOnClickListener(this);
        FrameLayout settingsButton = (FrameLayout) findCachedView(ViewIds.settingsButton);
        settingsButton.setOnClickListener(this);
        FrameLayout recordButton = (FrameLayout) findCachedView(ViewIds.recordButton);
        recordButton.setOnClickListener(this);
        FrameLayout videosPopupButton = (FrameLayout) findCachedView(ViewIds.videosPopupButton);
        videosPopupButton.setOnClickListener(this);
        FrameLayout signButton = (FrameLayout) findCachedView(ViewIds.signButton);
        signButton.setOnClickListener(this);
        FrameLayout distanceCtrlButton = (FrameLayout) findCachedView(ViewIds.distanceCtrlButton);
        distanceCtrlButton.setOnClickListener(this);
        FrameLayout lanesButton = (FrameLayout) findCachedView(ViewIds.lanesButton);
        lanesButton.setOnClickListener(this);
    }

    // looks a view up once and keeps it by id
    public View findCachedView(int id) {
        // The map is created on first use and then holds each looked-up view for the life of the
        // activity.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        // A lookup that finds nothing stores null, so the next call for that id searches the
        // layout again.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
    
    @Override
    public boolean onLongClick(View view) {
        // Each long press shows a short toast. The record, videos and voice buttons show their
        // tour title, and the rest show their tour description.
        if (view != null) {
            switch (view.getId()) {
                case R.id.distanceCtrlButton:
                    AppUtils.postShortToast(R.string.tour_vehicle_desc);
                    break;
                case R.id.gpsButton:
                    AppUtils.postShortToast(R.string.tour_gps_desc);
                    break;
                case R.id.lanesButton:
                    AppUtils.postShortToast(R.string.tour_lane_desc);
                    break;
                case R.id.recordButton:
                    AppUtils.postShortToast(R.string.tour_record);
                    break;
                case R.id.settingsButton:
                    AppUtils.postShortToast(R.string.tour_settings_desc);
                    break;
                case R.id.signButton:
                    AppUtils.postShortToast(R.string.tour_signs_desc);
                    break;
                case R.id.videosPopupButton:
                    AppUtils.postShortToast(R.string.tour_videos);
                    break;
                case R.id.voiceButton:
                    AppUtils.postShortToast(R.string.tour_volume);
                    break;
            }
        }
        // Returning true consumes every long press, including one on a view with no matching case.
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the keep-screen-on flag again each time the screen returns to the front.
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop: the flag is set again, and an existing pipeline is resumed after
        // returning.
        App.Companion.setInitialized(true);
        FrameProcessor2 proc = controller;
        if (proc != null) {
            proc.onResume();
        }
    }
}
