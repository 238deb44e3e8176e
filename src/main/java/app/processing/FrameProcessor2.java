/*
 * Turns camera height, field of view and car width preferences into a row-to-distance table and
 * trajectory geometry for the camera view. It also switches the lane, obstacle and sign detection
 * modules on and off, and keeps the bound AppService's preview and AR data in step with the stored
 * preferences. The constructor looks up the views, builds the sign detector and, if the
 * preferences ask for it, an orientation listener, then hooks the texture view. onResume waits for
 * a surface, then either binds the service through serviceConnection or reapplies the enabled
 * modules. computeLayout scales and divides by AppUtils.viewWidth and viewHeight, so both should
 * hold real sizes before it runs.
 */
package app.processing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.monitor.OrientationListener;
import app.settings.ActivityListener;
import app.vision.DetectionOverlay;
import app.detect.LaneDetector;
import app.detect.SignDetector;
import app.util.AppUtils;
import app.util.BeepPlayer;
import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.detectmodules.obstacledetection.ObstacleView;
import com.lorsabex.ugvassistant.ui.MainActivity;
import com.lorsabex.ugvassistant.views.DrawLine;
import com.lorsabex.ugvassistant.views.Rectangle;
import com.lorsabex.ugvassistant.views.RoadView;
import com.lorsabex.ugvassistant.views.TextOutline;
import com.lorsabex.ugvassistant.views.Trajectory;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * All state is kept in public fields, and the service connection, frame listener and other helper
 * objects are built with a reference to this instance.
 */
public class FrameProcessor2 implements RoadView.RoadWarningListener {
    /**
     * Angle in degrees; computeLayout halves it to get the width covered at minDistance.
     */
    public double maxAngle;
    /**
     * Angle in degrees; computeLayout halves it and divides the camera height by its tangent to
     * get minDistance.
     */
    public double fieldOfView;
    public Trajectory trajectory;
    /**
     * Last valid index of distanceTable, viewHeight/2 - 1, and the upper bound of the scan in
     * distanceToIndex.
     */
    public int maxDistanceIndex;
    /**
     * Entry i is focalScale × baseHeight / (baseHeight - distanceStep × i). Entry 0 equals
     * focalScale and the entries grow with i, so the values are minDistance scaled by 1000.
     */
    public double[] distanceTable;
    /**
     * Camera height in metres divided by tan(fieldOfView/2); about 2.078 for height 120 and field
     * of view 60.
     */
    public double minDistance;
    public double focalScale;
    /**
     * Amount subtracted from baseHeight per row. It is 2 × height(m) × 1000 / viewHeight, so
     * viewHeight/2 steps add up to exactly baseHeight.
     */
    public double distanceStep;
    public double baseHeight;
    /**
     * Each entry holds two zero slots and a distance in its third slot. The list is only built
     * while it is null, so a later computeLayout with a new camera height keeps the first marker's
     * earlier rounded minDistance.
     */
    public List<double[]> distanceMarkers;
    public Point leftPoint;
    public Point rightPoint;
    public boolean safeZoneShown;
    public AppService service;
    public Mat frameMat;
    public BeepPlayer beepPlayer;
    public DetectionOverlay obstacleProcessor;
    public LaneDetector laneProcessor;
    /**
     * Car width in pixels at minDistance, truncated to int; passed to the LaneDetector when it is
     * first created.
     */
    public int trajectoryCenter;
    public int centerX;
    public int lastTrajectoryX;
    /**
     * ValueRecheckTask built with centerX, posted 900 ms after computeLayout in azimuth mode and
     * again from onResume.
     */
    public Runnable safeZoneRunnable;
    public int safeZoneTop;
    public int safeZoneBottom;
    public String logTag = "FrameProcess";
    /**
     * Divided by the braking distance preference in computeLayout to choose the trajectory's
     * bottom row.
     */
    public double speed = 0.0;
    public int lastSensorValue = -1;
    /**
     * Built once with this instance; onResume casts it back to FrameProcessor to refresh the
     * record button.
     */
    public final AppService.FrameListener serviceListener = new FrameProcessor(this);
    public ServiceConnection serviceConnection = new ServiceConnector(this);
    public View rootView;
    public Host host;
    public TextureView textureView;
    public Context context;
    public MainActivity mainActivity;
    /**
     * True for orientation preference 1 or 3.
     */
    public boolean landscape;
    /**
     * True for orientation preference 0 or 1; onResume compares it with the texture view's shape.
     */
    public boolean portrait;
    /**
     * Both timestamps start at the same uptimeMillis reading taken in the constructor.
     */
    public long lastSignTime;
    public long lastLaneTime;
    public TextView fpsView;
    public ImageView recordIcon;
    public SignDetector signs;
    public OrientationListener sensorListener;
    public TextView wrongCameraView;
    public DrawLine pitchLine;
    public DrawLine rollLine;

    // Derives the distance scale and the safe zone geometry from the camera height and field of view
    public final void computeLayout() {
        // cameraHeightInMeters is the raw preference divided by 100, and baseHeight is ten times
        // the raw preference. Because of this, distanceStep × viewHeight/2 equals baseHeight.
        double cameraHeight = Preferences.getCameraHeight();
        double cameraHeightInMeters = cameraHeight / 100.0d;
        baseHeight = 10.0d * cameraHeight;
        double halfFieldOfView = fieldOfView / 2.0d;
        // Example: height 120 and field of view 60 give 1.2 / tan(30°) = 1.2 / 0.577, about 2.078.
        minDistance = cameraHeightInMeters / Math.tan(Math.toRadians(halfFieldOfView));
        focalScale = minDistance * 1000.0d;
        double twiceMinDistance = minDistance * 2.0d;
        // Width of the view at minDistance, 2 × minDistance × tan(maxAngle/2). Dividing it by
        // viewWidth pixels gives the width per pixel, so carWidthInPixels is the car's width
        // at that distance. The ×1000 here and the ×10 on the car width must change together.
        double viewWidthAtMinDistance = Math.tan(Math.toRadians(maxAngle / 2.0d)) * twiceMinDistance;
        distanceStep = cameraHeightInMeters * 2.0d * 1000.0d / AppUtils.viewHeight;
        double pixelWidth = (viewWidthAtMinDistance * 1000.0d) / AppUtils.viewWidth;
        double carWidth = Preferences.getCarWidth() * 10;
        // Example: with minDistance 2.078, maxAngle 90 and viewWidth 720, the width at minDistance
        // is 4.157 and pixelWidth is 4157 / 720, about 5.77. A car width preference of 180 becomes
        // 1800 / 5.77, about 312 pixels.
        double carWidthInPixels = carWidth / pixelWidth;
        trajectoryCenter = (int) carWidthInPixels;
        double cx = (AppUtils.viewWidth) / 2.0d;
        // One row past the middle of viewHeight, the row where distanceTable's denominator would
        // reach zero. The two car-edge points sit on row viewHeight, centred on cx.
        double cy_target_distance_in_pixels = ((AppUtils.viewHeight) / 2.0d) + 1.0d;
        double px1 = cx - (carWidthInPixels / 2.0d);
        double py1 = (AppUtils.viewHeight);
        double px2 = cx + (carWidthInPixels / 2.0d);
        double py2 = (AppUtils.viewHeight);

        int halfIndexMax = AppUtils.viewHeight / 2;
        // Keeps the last index below the zero-denominator row. If viewHeight is below 2, the table is
        // empty and distanceToIndex always returns 0.
        int indexMax = halfIndexMax - 1;
        maxDistanceIndex = indexMax;
        distanceTable = new double[indexMax + 1];
        // Distance covered by each row index
        for(int i = 0; i <= maxDistanceIndex; i++) {
            // Rows stop one short of viewHeight/2 because distanceStep times viewHeight/2 equals
            // baseHeight (both are ten times the camera height), where the denominator would be
            // zero. So every entry is finite and grows with i. Example: height 120, field of view
            // 60 and viewHeight 480 give focalScale about 2078 and distanceStep 5. Row 0 is 2078, row
            // 120 is 4157 and row 239 is 240 × 2078, about 498,700.
            distanceTable[i] = (focalScale * baseHeight) / (baseHeight - (distanceStep * i));
        }

        if (distanceMarkers == null) {
            distanceMarkers = new ArrayList<>();
            // The first marker is the same rounded minDistance that the label below shows.
            distanceMarkers.add(new double[]{0.0d, 0.0d, roundTo(minDistance, 1)});
            distanceMarkers.add(new double[]{0.0d, 0.0d, 5.0d});
            distanceMarkers.add(new double[]{0.0d, 0.0d, 10.0d});
            distanceMarkers.add(new double[]{0.0d, 0.0d, 20.0d});
            distanceMarkers.add(new double[]{0.0d, 0.0d, 40.0d});
        }

        View minDst = rootView.findViewById(R.id.minDstl);
        TextOutline minDstText = rootView.findViewById(R.id.minDstt);
        minDstText.setShadowLayer(5,0,0, AppUtils.getColor(R.color.black));
        double minDistValue = roundTo(minDistance, 1);
        // Whole values are shown without decimals and others with one decimal and locale grouping,
        // so 3.0 shows as "3" and 2.1 shows as "2.1".
        String minDistString = minDistValue % 1 == 0 ? Integer.toString((int) minDistValue) : String.format(Locale.getDefault(), "%1$,.1f", minDistValue);
        minDstText.setText(minDistString);

        // minDst is handed to a global layout listener, which runs after the next layout pass.
        minDst.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutPositionListener(this, minDst));

        // Example: viewWidth 720 gives safeZoneTop = 108 and safeZoneBottom = 612.
        safeZoneTop = (int) (0.15 * AppUtils.viewWidth);
        safeZoneBottom = (int) (AppUtils.viewWidth * 0.85);

        centerX = (AppUtils.viewWidth) / 2;

        trajectory = rootView.findViewById(R.id.trajectory);

        // The two car-edge points are at the bottom row and the target point is just past
        // mid-height, so the trajectory is drawn between the car's edges and that row.
        trajectory.setUp(AppUtils.viewWidth, AppUtils.viewHeight, new Point((int) px1, (int) py1),
                new Point((int) px2, (int) py2),
                new Point((int) cx, (int) cy_target_distance_in_pixels), rootView, cameraHeight);

        trajectory.setTrajectoryCallbacks(new TrajectoryListener(this));

        // Starts the trajectory at the horizontal centre; lastTrajectoryX records that starting
        // position.
        updateTrajectory(centerX);
        lastTrajectoryX = centerX;

        if (Preferences.isAzimuth()) {
            // Any pending task is removed before a new one replaces it, so repeated computeLayout
            // calls leave at most one task from here queued.
            if (safeZoneRunnable != null) {
                AppUtils.removeMainThreadCallback(safeZoneRunnable);
            }

            safeZoneRunnable = new ValueRecheckTask(this, centerX);

            AppUtils.postOnMainThreadDelayed(safeZoneRunnable, 900);
        }

        rootView.findViewById(R.id.safeZoneScale).setVisibility(View.VISIBLE);

        if (service != null && Preferences.isRecordAugmentedReality() && Preferences.isARLane()) {
            // speed / braking distance goes through distanceToIndex, which scales it by 1000 and
            // picks the nearest row. In the example table, 4.157 maps to row 120, and that row
            // becomes the bottom offset whose points are sent to the service.
            service.setSafeZonePoints(trajectory.setBottomOffset(distanceToIndex(speed / Preferences.getBrakingDistance())));
        }
    }

    public void setLanesEnabled(boolean enabled) {
        if (enabled) {

            // The player and detector are created lazily and only when enabling. Disabling keeps
            // them for a later re-enable.
            if (beepPlayer == null) {
                beepPlayer = new BeepPlayer();
            }

            if (laneProcessor == null) {
                laneProcessor = new LaneDetector(rootView, trajectoryCenter, this);
            }
        }

        // The preference is written first, so the preview check and the button state below both
        // see the new value.
        Preferences.setLanes(enabled);

        if (service != null) {
            // The preview stays active while any of lanes, sign detection or distance control is
            // on.
            service.setPreviewActive(enabled || Preferences.isSignDetection() || Preferences.isDistanceCtrl());
        }

        if (obstacleProcessor != null) {
            obstacleProcessor.updateInterval(isServiceRecording());
        }

        boolean active = Preferences.isLanes();
        // host must be an ActivityListener; any other Host makes this cast throw
        // ClassCastException.
        MainActivity activity = ((ActivityListener) host).activity;
        FrameLayout lanesButton = (FrameLayout) activity.findCachedView(ViewIds.lanesButton);
        activity.setButtonPressed(lanesButton, active);
    }

    public void setObstacleDetection(boolean enabled) {
        if (enabled) {

            if (beepPlayer == null) {
                beepPlayer = new BeepPlayer();
            }

            // The overlay and its ObstacleView callback are created once. Later enables only
            // switch the existing overlay back on.
            if (obstacleProcessor == null) {
                ObstacleView obstacleView = rootView.findViewById(R.id.obstacleView);

                obstacleView.setObstacleViewCallback(new TrajectoryHitFilter(this));

                obstacleProcessor = new DetectionOverlay(context, obstacleView);

            }

            obstacleProcessor.setEnabled(true);
            obstacleProcessor.updateInterval(isServiceRecording());

            // The distance control preference mirrors the obstacle detection state, and
            // applyModules reads it on resume.
            Preferences.setDistanceCtrl(true);

            if (service != null) {
                service.setPreviewActive(true);
            }

        } else {
            Preferences.setDistanceCtrl(false);
            if (obstacleProcessor != null) obstacleProcessor.setEnabled(false);
            if (service != null) {
                // When AR vehicle recording is on, an empty detection list is sent so the
                // recording stops showing earlier detections.
                if (Preferences.isRecordAugmentedReality() && Preferences.isARVehicle()) {
                    service.setDetections(Collections.emptyList());
                }

                // The preview stays on only if sign detection or lanes still need frames.
                service.setPreviewActive(Preferences.isSignDetection() || Preferences.isLanes());
            }

        }

        boolean active = Preferences.isDistanceCtrl();
        MainActivity activity = ((ActivityListener) host).activity;
        FrameLayout distanceButton = (FrameLayout) activity.findCachedView(ViewIds.distanceCtrlButton);
        activity.setButtonPressed(distanceButton, active);
    }

    public void setSignDetection(boolean enabled) {
        // Enabling while the feature is unavailable shows a toast and stores false. Disabling is
        // always allowed.
        if (signs.featureEnabled || !enabled) {
            if (enabled) {
                // Classifiers are loaded only the first time, and which ones load depends on the
                // per-sign preferences at that moment. Changing those preferences later does not
                // reload them.
                if (signs.frontClassifiers == null) {
                    signs.frontClassifiers = new SparseArray<>();
                    signs.rearClassifiers = new SparseArray<>();
                    signs.frontClassifiers2 = new SparseArray<>();
                    signs.rearClassifiers2 = new SparseArray<>();

                    if (Preferences.isSignSpeedEn() || Preferences.isSignStopEn()) {
                        // First-level groups go into frontClassifiers and rearClassifiers; the
                        // sign-specific ones below go into the second pair of arrays.
                        signs.loadClassifiers(8, R.raw.candidate_1, "candidate_1", signs.frontClassifiers, signs.rearClassifiers);
                        if (Preferences.isSignSpeedEn()) {
                            signs.loadClassifiers(4, R.raw.candidate_5, "candidate_5", signs.frontClassifiers2, signs.rearClassifiers2);
                        }
                        if (Preferences.isSignStopEn()) {
                            signs.loadClassifiers(3, R.raw.candidate_6, "candidate_6", signs.frontClassifiers2, signs.rearClassifiers2);
                        }
                    }

                    if (Preferences.isSignCrossEn() || Preferences.isSignYieldEn() || Preferences.isSignMainEn()) {
                        signs.loadClassifiers(7, R.raw.candidate_8, "candidate_8", signs.frontClassifiers, signs.rearClassifiers);
                        if (Preferences.isSignCrossEn()) {
                            signs.loadClassifiers(0, R.raw.candidate_2, "candidate_2", signs.frontClassifiers2, signs.rearClassifiers2);
                        }
                        if (Preferences.isSignYieldEn()) {
                            signs.loadClassifiers(2, R.raw.candidate_7, "candidate_7", signs.frontClassifiers2, signs.rearClassifiers2);
                        }
                        if (Preferences.isSignMainEn()) {
                            signs.loadClassifiers(1, R.raw.candidate_3, "candidate_3", signs.frontClassifiers2, signs.rearClassifiers2);

                            if (signs.templates == null) {
                                signs.templates = new ArrayList<>();
                                // Loads raw resources m1 to m14 in grayscale.
                                for (int i = 1; i <= 14; i++) {
                                    int templateId = signs.context.getResources().getIdentifier("m" + i, "raw", signs.context.getPackageName());
                                    Mat template = new Mat();
                                    try {
                                        // If loading throws IOException, the empty Mat made above
                                        // is added instead, so the list still gets one entry per
                                        // template number.
                                        template = Utils.loadResource(signs.context, templateId, Imgcodecs.IMREAD_GRAYSCALE);
                                    } catch (IOException e) {
                                        // an unreadable template stays an empty Mat
                                    }
                                    signs.templates.add(template);
                                }
                            }
                        }
                    }
                }

                // The fixed list of 10 Scalar values is built once, whatever sign preferences are
                // set.
                if (signs.colorRanges == null) {
                    signs.colorRanges = new ArrayList<>();
                    signs.colorRanges.add(new Scalar(96, 57, 49));
                    signs.colorRanges.add(new Scalar(153, 255, 255));
                    signs.colorRanges.add(new Scalar(96, 48, 12));
                    signs.colorRanges.add(new Scalar(128, 184, 48));
                    signs.colorRanges.add(new Scalar(119, 0, 0));
                    signs.colorRanges.add(new Scalar(179, 50, 66));
                    signs.colorRanges.add(new Scalar(103, 37, 0));
                    signs.colorRanges.add(new Scalar(126, 111, 70));
                    signs.colorRanges.add(new Scalar(84, 24, 67));
                    signs.colorRanges.add(new Scalar(113, 104, 105));
                }

                // The fixed list of 38 Scalar values is likewise built only while the field is
                // null.
                if (signs.colorRanges2 == null) {
                    signs.colorRanges2 = new ArrayList<>();
                    signs.colorRanges2.add(new Scalar(0, 70, 11));
                    signs.colorRanges2.add(new Scalar(179, 255, 255));
                    signs.colorRanges2.add(new Scalar(0, 77, 80));
                    signs.colorRanges2.add(new Scalar(5, 210, 123));
                    signs.colorRanges2.add(new Scalar(120, 58, 68));
                    signs.colorRanges2.add(new Scalar(179, 183, 142));
                    signs.colorRanges2.add(new Scalar(0, 120, 138));
                    signs.colorRanges2.add(new Scalar(179, 215, 159));
                    signs.colorRanges2.add(new Scalar(0, 107, 140));
                    signs.colorRanges2.add(new Scalar(43, 218, 217));
                    signs.colorRanges2.add(new Scalar(0, 144, 0));
                    signs.colorRanges2.add(new Scalar(19, 255, 255));
                    signs.colorRanges2.add(new Scalar(0, 211, 40));
                    signs.colorRanges2.add(new Scalar(179, 254, 255));
                    signs.colorRanges2.add(new Scalar(149, 184, 115));
                    signs.colorRanges2.add(new Scalar(179, 255, 255));
                    signs.colorRanges2.add(new Scalar(168, 163, 91));
                    signs.colorRanges2.add(new Scalar(179, 255, 255));
                    signs.colorRanges2.add(new Scalar(0, 203, 0));
                    signs.colorRanges2.add(new Scalar(179, 255, 226));
                    signs.colorRanges2.add(new Scalar(2, 77, 217));
                    signs.colorRanges2.add(new Scalar(32, 184, 255));
                    signs.colorRanges2.add(new Scalar(133, 172, 0));
                    signs.colorRanges2.add(new Scalar(179, 255, 255));
                    signs.colorRanges2.add(new Scalar(0, 202, 207));
                    signs.colorRanges2.add(new Scalar(179, 255, 255));
                    signs.colorRanges2.add(new Scalar(0, 200, 81));
                    signs.colorRanges2.add(new Scalar(12, 251, 232));
                    signs.colorRanges2.add(new Scalar(0, 127, 0));
                    signs.colorRanges2.add(new Scalar(12, 255, 255));
                    signs.colorRanges2.add(new Scalar(164, 132, 67));
                    signs.colorRanges2.add(new Scalar(179, 255, 255));
                    signs.colorRanges2.add(new Scalar(0, 155, 0));
                    signs.colorRanges2.add(new Scalar(30, 187, 152));
                    signs.colorRanges2.add(new Scalar(0, 112, 8));
                    signs.colorRanges2.add(new Scalar(179, 181, 53));
                    signs.colorRanges2.add(new Scalar(0, 138, 180));
                    signs.colorRanges2.add(new Scalar(173, 205, 249));
                }

                if (Preferences.isShowRects()) {
                    // Each rectangle gets its sign detector region corners plus the current zoom
                    // bounds.
                    Rectangle leftRectangle = signs.rootView.findViewById(R.id.left);
                    Rectangle rightRectangle = signs.rootView.findViewById(R.id.right);
                    leftRectangle.setRegion(signs.firstRegionStart.x, signs.firstRegionStart.y, signs.firstRegionEnd.x, signs.firstRegionEnd.y, AppUtils.zoomMin, AppUtils.zoomMax);
                    rightRectangle.setRegion(signs.secondRegionStart.x, signs.secondRegionStart.y, signs.secondRegionEnd.x, signs.secondRegionEnd.y, AppUtils.zoomMin, AppUtils.zoomMax);
                }

                // Skipped once recognitionTask is set, so repeated enables do not call
                // recognizeText again for this bitmap.
                if (Preferences.isSignSpeedEn() && signs.recognitionTask == null) {
                    signs.recognizeText(AppUtils.loadBitmapResource(R.drawable.ic_record_stop), 0, 0, 0, 0);
                }
            } else {
                // Disabling only hides the region rectangles; loaded classifiers, templates and
                // colour lists stay in memory.
                signs.rootView.findViewById(R.id.left).setVisibility(View.GONE);
                signs.rootView.findViewById(R.id.right).setVisibility(View.GONE);
            }

        } else {
            AppUtils.postShortToast(R.string.signs_noone);

            enabled = false;
        }

        Preferences.setSignDetection(enabled);

        if (service != null) {
            service.setPreviewActive(Preferences.isSignDetection() || Preferences.isLanes() || Preferences.isDistanceCtrl());
        }

        if (obstacleProcessor != null) {
            obstacleProcessor.updateInterval(isServiceRecording());
        }

        boolean active = Preferences.isSignDetection();
        MainActivity activity = ((ActivityListener) host).activity;
        FrameLayout signButton = (FrameLayout) activity.findCachedView(ViewIds.signButton);
        activity.setButtonPressed(signButton, active);
    }

    public void resumeAudio(boolean appeared) {
        // Playback starts only when a player exists and is prepared, voice assistant and lane
        // sound are on, and appeared is true. A false appeared value never pauses anything.
        if (beepPlayer != null) {
            if (Preferences.isVoiceAssistant() && Preferences.isSoundLane() && appeared) {
                if (beepPlayer.prepared) {
                    if (!beepPlayer.player.isPlaying()) {
                        beepPlayer.player.start();
                    }
                }
            }
        }
    }

    public interface Host {
    }

    /**
     * context must be the MainActivity, because it is cast to that type here.
     */
    public FrameProcessor2(Context context, View rootView, Host host) {
        this.rootView = rootView;
        this.host = host;
        textureView = this.rootView.findViewById(R.id.textureView);
        this.context = context;
        mainActivity = ((MainActivity) this.context);
        landscape = Preferences.getOrientation() == 1 || Preferences.getOrientation() == 3;
        portrait = Preferences.getOrientation() == 0 || Preferences.getOrientation() == 1;
        lastLaneTime = lastSignTime = SystemClock.uptimeMillis();
        fpsView = rootView.findViewById(R.id.mainFps);
        recordIcon = rootView.findViewById(R.id.record_icon);

        Preferences.isFeatureEnabled();

        signs = new SignDetector(this.context, this.rootView, mainActivity, new ControllerListener(this));

        // The orientation listener exists only with camera setup or azimuth mode on. onResume
        // registers it only when it is non-null.
        if (Preferences.isCameraSetup() || Preferences.isAzimuth()) {
            sensorListener = new OrientationListener(new ControllerCallback(this));
        }

        wrongCameraView = this.rootView.findViewById(R.id.wrongCamera);
        pitchLine = this.rootView.findViewById(R.id.pitch);
        pitchLine.markAsPitch();
        rollLine = this.rootView.findViewById(R.id.roll);

        // The surface texture listener is set last, after all the views it may use have been
        // looked up.
        textureView.setSurfaceTextureListener(new CameraTextureListener(this));
    }

    public final void setWrongCameraVisible(boolean wrongCameraVisible) {
        // The view only switches between VISIBLE and INVISIBLE. If it is GONE, neither branch
        // changes it, and a request that matches the current state returns early.
        AppUtils.postOnMainThread(() -> {
            if (wrongCameraVisible) {
                if (wrongCameraView.getVisibility() != View.INVISIBLE)
                    return;
                wrongCameraView.setVisibility(View.VISIBLE);
            } else {
                if (wrongCameraView.getVisibility() != View.VISIBLE)
                    return;
                wrongCameraView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void onResume() {
        // Posting delays the check until the texture view has been handled by its message queue.
        // With no surface texture yet, nothing in this block runs.
        textureView.post(() -> {
            if (textureView.getSurfaceTexture() != null) {
                int width = textureView.getWidth();
                int height = textureView.getHeight();

                // When the view's shape disagrees with the orientation, the buffer is resized to
                // frameHeight × previewWidth. A frameHeight of 0 means no frame size is known yet,
                // so the resize is skipped.
                if ((portrait && width > height) || (!portrait && width < height)) {
                    if (AppUtils.frameHeight != 0) {
                        if ((portrait && AppUtils.frameHeight > AppUtils.previewWidth) || (!portrait && AppUtils.frameHeight < AppUtils.previewWidth)) {
                            textureView.post(() -> textureView.getSurfaceTexture().setDefaultBufferSize(AppUtils.frameHeight, AppUtils.previewWidth));
                        }
                    }
                }

                if (service != null) {
                    // With the service already bound, the enabled modules and the pending safe
                    // zone task are restored only after the safe zone has been shown. Otherwise
                    // the service is bound first.
                    if (safeZoneShown) {
                        applyModules();
                        if (safeZoneRunnable != null) {
                            AppUtils.postOnMainThreadDelayed(safeZoneRunnable, 900);
                        }
                    }
                } else {
                    connectService();
                }
            }
        });

        // These run at once rather than in the post above, so the mute state and record button
        // follow the service as soon as resume starts.
        if (service != null) {
            service.setStreamMuted(App.initialized);
            boolean recording = service.isRecording();
            boolean streamPaused = service.isStreamPaused();
            ((FrameProcessor) serviceListener).updateRecordButton(recording, streamPaused);
        }

        if (sensorListener != null) {
            Sensor rotationSensor = sensorListener.sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            // Registers for the game rotation vector at UI rate.
            sensorListener.sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public final void applyModules() {

        // Only enables modules. A module whose preference is off is left as it is, and sign
        // detection is switched off in the preferences when the feature is unavailable.
        if (Preferences.isLanes()) {
            setLanesEnabled(true);
        }

        if (Preferences.isSignDetection() && signs.featureEnabled) {
            setSignDetection(true);
        } else {
            Preferences.setSignDetection(false);
        }

        if (Preferences.isDistanceCtrl()) {
            setObstacleDetection(true);
        }

    }

    public final void updateTrajectory(int trajectAngle) {
        Log.i(logTag, "setSafeZonePoints trajectAngleUpdate " + trajectAngle);

        // computeSafeZone always runs so the view updates; its result goes to the service only
        // while AR lane recording is on.
        if (service != null && Preferences.isRecordAugmentedReality() && Preferences.isARLane()) {
            service.setSafeZonePoints(trajectory.computeSafeZone(trajectAngle));
        } else {
            trajectory.computeSafeZone(trajectAngle);
        }
    }

    public final double roundTo(double num, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }

        // new BigDecimal(double) keeps the double's exact binary value before HALF_UP rounding. So
        // 2.078 gives 2.1, while 2.05 (stored slightly below) gives 2.0. A negative scale throws.
        BigDecimal bDecimal = new BigDecimal(num);
        bDecimal = bDecimal.setScale(scale, RoundingMode.HALF_UP);
        return bDecimal.doubleValue();
    }

    public final int distanceToIndex(double distance) {
        // distanceTable holds values scaled by 1000, so the argument is scaled the same way before
        // comparing.
        double distanceMeters = distance * 1000.0d;
        double minDifference = Double.MAX_VALUE;
        int bestIndex = 0;
        for(int i = 0; i <= maxDistanceIndex; i++) {
            double difference = Math.abs(distanceMeters - distanceTable[i]);
            // Strict less-than keeps the lower index on ties. An empty table or a NaN distance
            // returns 0.
            if(difference < minDifference) {
                minDifference = difference;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public final void connectService() {
        // First bind: it only binds and shows the record icon. When a service is already bound, it
        // binds again, refreshes the notification if not recording, then toggles recording.
        if (service == null) {
            Intent recordService = new Intent(context, AppService.class);
            mainActivity.getApplicationContext().bindService(recordService,
                    serviceConnection, Context.BIND_AUTO_CREATE);
            recordIcon.setImageResource(R.drawable.record_rec);
        } else {
            mainActivity.getApplicationContext().bindService(new Intent(context, AppService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);

            if (!service.isRecording()) {
                try {
                    service.updateNotification(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            try {
                service.toggleRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean isServiceRecording() {
        // Returns false while no service is bound.
        return service != null && service.isRecording();
    }

}
