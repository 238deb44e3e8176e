/*
 * Draws detection boxes over the view, red when their bottom edge hits the callback's trajectory
 * and green otherwise, each labelled with an estimated distance in metres. Detections arrive in
 * the model's 300×300 space through setResults. They are mapped to view pixels by
 * modelToViewMatrix, which updateMatrices must build before the first non-empty draw, and
 * postInvalidate schedules the redraw. When augmented-reality vehicle recording is on, each drawn
 * box also fills its VehicleRect, and these are collected in trackedObjects and sent to the
 * controller's service. A red box can start the controller's beep.
 */
package com.lorsabex.ugvassistant.detectmodules.obstacledetection;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.processing.FrameProcessor2;
import app.processing.TrajectoryHitFilter;
import app.util.AppUtils;
import app.util.BeepPlayer;
import app.util.Preferences;
import app.vision.Detections.Detection;
import app.vision.TransformFactory;
import app.vision.VehicleRect;

import com.lorsabex.ugvassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws obstacle detection results as coloured boxes with distance labels.
 */
public final class ObstacleView extends View {
    public Paint paintText;
    public Paint paintTextLabel;
    public Paint paintRectGreen;
    public Paint paintRectRed;
    public Paint paintRectStroke;

    /**
     * Read once from preferences in initPaints; trackedObjects exists only when this is true, so
     * every use of that list is guarded by this flag.
     */
    public boolean trackingEnabled;
    public List<Detection> results;
    public List<VehicleRect> trackedObjects;

    public Matrix modelToViewMatrix;
    public Matrix frameToViewMatrix;

    public ObstacleCallback callback;
    public int viewWidth;
    public int viewHeight;

    /**
     * Set by onDraw after drawing a non-empty list, so the next setResults accepts an empty list
     * once and clears the old boxes.
     */
    public boolean skipNextResults;

    /**
     * hitTest receives view pixel coordinates; onDraw also casts the callback to
     * TrajectoryHitFilter, so any other implementation fails there with ClassCastException.
     */
    public interface ObstacleCallback {
        boolean hitTest(float x, float y);
    }

    public ObstacleView(Context context) {
        super(context);
        results = new ArrayList<>();
        initPaints(context);
    }

    public ObstacleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        results = new ArrayList<>();
        initPaints(context);
    }

    public ObstacleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        results = new ArrayList<>();
        initPaints(context);
    }

    public final void setObstacleViewCallback(ObstacleCallback obstacleCallback) {
        callback = obstacleCallback;
    }

    public final void setResults(List<Detection> results) {
        // Example: after a frame with two boxes is drawn, the next empty result is accepted and
        // blanks the view; a further empty one returns here without a redraw.
        if (skipNextResults)
            skipNextResults = false;
        else if (results.size() == 0)
            return;

        // The list is kept by reference, not copied.
        this.results = results;
        if (trackingEnabled && trackedObjects != null) {
            trackedObjects.clear();
        }
        postInvalidate();
    }

    public final void clear() {
        results.clear();
        if (trackingEnabled && trackedObjects != null) {
            trackedObjects.clear();
        }
        postInvalidate();
    }

    public final void initPaints(Context context) {
        paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(60);
        paintText.setStyle(Paint.Style.FILL);

        paintTextLabel = new Paint();
        paintTextLabel.setColor(Color.WHITE);
        paintTextLabel.setTextSize(60);
        paintTextLabel.setStyle(Paint.Style.FILL);
        paintTextLabel.setTextAlign(Paint.Align.CENTER);

        int paintStroke = dpToPx(2, context);

        paintRectGreen = new Paint();
        paintRectGreen.setColor(Color.GREEN);
        paintRectGreen.setAlpha(70);
        paintRectGreen.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRectGreen.setStrokeWidth(paintStroke);

        paintRectRed = new Paint();
        paintRectRed.setColor(Color.RED);
        paintRectRed.setAlpha(70);
        paintRectRed.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRectRed.setStrokeWidth(paintStroke);

        paintRectStroke = new Paint();
        paintRectStroke.setColor(Color.BLACK);
        paintRectStroke.setAlpha(128);
        paintRectStroke.setStyle(Paint.Style.STROKE);
        paintRectStroke.setStrokeWidth(paintStroke);

        trackingEnabled = Preferences.isRecordAugmentedReality() && Preferences.isARVehicle();
        if (trackingEnabled) {
            trackedObjects = new ArrayList<>();
        }
    }

    public final void updateMatrices() {
        // Maps the model's 300×300 input space to the current view size; viewWidth and viewHeight
        // stay 0 until onSizeChanged stores a landscape size.
        modelToViewMatrix = TransformFactory.createTransform(300, 300, viewWidth, viewHeight, 0, false);
        // The frame transform is rebuilt only when the frame size differs from the view size;
        // otherwise frameToViewMatrix keeps its earlier value (null at first), and onDraw leaves
        // stored rectangles in view coordinates.
        if ((AppUtils.frameHeight != viewWidth || AppUtils.previewWidth != viewHeight)
                && trackingEnabled) {
            frameToViewMatrix = TransformFactory.createTransform(viewWidth, viewHeight, AppUtils.frameHeight, AppUtils.previewWidth, 0, false);
        }
    }

    @Override
    public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Only landscape sizes that actually changed are stored; a portrait size keeps the last
        // landscape dimensions.
        if (xNew > yNew && (xNew != xOld || yNew != yOld)) {
            this.viewWidth = xNew;
            this.viewHeight = yNew;

            // A frameHeight of 0 skips the rebuild, so no transform toward a zero-sized frame is
            // made.
            if (trackingEnabled && AppUtils.frameHeight != 0
                    && (AppUtils.frameHeight != viewWidth || AppUtils.previewWidth != viewHeight)) {
                frameToViewMatrix = TransformFactory.createTransform(viewWidth, viewHeight, AppUtils.frameHeight, AppUtils.previewWidth, 0, false);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }

        boolean redFound = false;
        // Each draw tracks the results anew, so a redraw doesn't add the same vehicles again.
        if (trackingEnabled) {
            trackedObjects.clear();
        }

        for (Detection recognition : results) {
            RectF location = recognition.box;
            // Skip boxes that lie inside a larger detection
            boolean skip = false;
            // A box is skipped when another detection is both wider and taller and contains its
            // centre; for example, a 10×10 box centred at (50, 50) inside a 100×80 box spanning
            // 0–100 horizontally is not drawn.
            if (results.size() > 1) {
                for (Detection item : results) {
                    RectF box = item.box;
                    if (!recognition.equals(item)) {
                        if (location.width() < box.width() && location.height() < box.height() && box.contains(location.centerX(), location.centerY())) {
                            skip = true;
                            break;
                        }
                    }
                }
            }
            if (!skip) {
                RectF viewLocation = new RectF(recognition.box);
                modelToViewMatrix.mapRect(viewLocation);

                // The corner radius is 10% of the box height, e.g. 8 px for an 80 px box.
                float cornerSize = viewLocation.height() * 0.1f;

                // Boxes are drawn only when a callback is set, since colouring and distance both
                // come from it.
                if (callback != null) {
                    TrajectoryHitFilter cb = (TrajectoryHitFilter) callback;
                    // The box counts as a hit when any of three points on its bottom edge (left,
                    // centre, right) passes hitTest.
                    if (cb.hitTest(viewLocation.left, viewLocation.bottom) || cb.hitTest(viewLocation.centerX(), viewLocation.bottom) || cb.hitTest(viewLocation.right, viewLocation.bottom)) {
                        canvas.drawRoundRect(viewLocation, cornerSize, cornerSize, paintRectRed);

                        redFound = true;
                        if (trackingEnabled) {
                            recognition.vehicle.active = true;
                        }
                    } else {
                        canvas.drawRoundRect(viewLocation, cornerSize, cornerSize, paintRectGreen);
                        if (trackingEnabled) {
                            recognition.vehicle.active = false;
                        }
                    }
                    canvas.drawRoundRect(viewLocation, cornerSize, cornerSize, paintRectStroke);

                    // The label size follows the box width, e.g. a 200 px box gets 48 px text.
                    paintTextLabel.setTextSize(viewLocation.width() * 0.24f);

                    float x = viewLocation.centerX();
                    // ascent is negative, so subtracting half of descent plus ascent moves the
                    // baseline down and centres the text vertically on the box.
                    float y = viewLocation.centerY() - ((paintTextLabel.descent() + paintTextLabel.ascent()) / 2);
                    String label = null;

                    // Estimate the distance from the bottom edge of the box
                    double dist = AppUtils.viewHeight - viewLocation.bottom;
                    FrameProcessor2 controller = cb.controller;
                    // A box touching AppUtils.viewHeight has a gap of 0 and gets a distance of
                    // focalScale. The denominator reaches zero at a gap of baseHeight /
                    // distanceStep, and beyond that gap the sign flips.
                    dist = controller.focalScale * controller.baseHeight / (controller.baseHeight - controller.distanceStep * dist);
                    dist = dist / 1000;// Display in meters

                    // Values outside 0–99 m, including negative ones, get no label, and the
                    // tracked vehicle's name is then null.
                    if (dist > 0 && dist < 99) {
                        label = String.format(Locale.US, "%.1f " + AppUtils.getString(R.string.m), dist);
                        canvas.drawText(label, x, y, paintTextLabel);
                    }

                    if (frameToViewMatrix != null) {
                        frameToViewMatrix.mapRect(viewLocation);
                    }
                    if (trackingEnabled) {
                        recognition.vehicle.rect = viewLocation;

                        recognition.vehicle.name = label;

                        trackedObjects.add(recognition.vehicle);
                        // The service gets the growing list after each vehicle is added, so it
                        // sees every partial list of this draw.
                        if (controller.service != null && Preferences.isDistanceCtrl()) {
                            controller.service.setDetections(trackedObjects);
                        }
                    }
                }
            }
        }
        // Drawing a non-empty list sets skipNextResults. With an empty list and tracking on, the
        // cleared trackedObjects is sent so the service drops the vehicles of the previous draw.
        if (results.size() != 0) {
            skipNextResults = true;
        } else if (trackingEnabled && callback != null && ((TrajectoryHitFilter) callback).controller.service != null && Preferences.isDistanceCtrl()) {
            ((TrajectoryHitFilter) callback).controller.service.setDetections(trackedObjects);
        }
        if (redFound && callback != null) {
            FrameProcessor2 controller = ((TrajectoryHitFilter) callback).controller;
            if (controller.beepPlayer != null && Preferences.isSoundVehicle()) {
                BeepPlayer beepPlayer = controller.beepPlayer;
                // Starting only when the player is prepared and idle keeps repeated draws from
                // restarting a beep that is still playing.
                if (beepPlayer.prepared && !beepPlayer.player.isPlaying()) {
                    beepPlayer.player.start();
                }
            }
        }
    }

    /**
     * The result is truncated, e.g. 2 dp at density 2.625 gives 5.25 and returns 5.
     */
    public static int dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }
}
