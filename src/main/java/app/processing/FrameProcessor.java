/*
 * Takes camera frames from the service and hands them, at throttled rates, to three background
 * consumers: sign detection with two region workers, the obstacle overlay's worker, and lane
 * detection. needsProcessing and processFrame rely on the same three checks. Each check is gated
 * by a preference, by the time elapsed since a timestamp stored on the shared controller, and by
 * the state of the relevant worker thread. Each frame is converted to grayscale once into the
 * controller's frameMat and then cloned for each worker, so the workers own their copies while
 * later frames overwrite the shared buffer. The timestamps, detectors, lane points and record icon
 * all live on the controller.
 */
package app.processing;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import app.detect.LaneDetector;
import app.detect.SignDetector;
import app.util.AppUtils;
import app.util.Preferences;
import app.vision.DetectionOverlay;

import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FrameProcessor implements AppService.FrameListener {
    public final FrameProcessor2 controller;

    public FrameProcessor(FrameProcessor2 controller) {
        this.controller = controller;
    }

    /**
     * Due only after more than 126 ms since the last sign dispatch and once at least one of the
     * two region workers has finished. For example, with lastSignTime 1000, a frame at 1126 is
     * skipped and one at 1127 is dispatched.
     */
    public final boolean isTrackingDue(long timestamp) {
        SignDetector signs;
        return Preferences.isSignDetection() && timestamp - this.controller.lastSignTime > 126 && (signs = this.controller.signs) != null && (AppUtils.isThreadTerminated(signs.workerThread) || AppUtils.isThreadTerminated(signs.workerThread2));
    }

    /**
     * Lane work is due only after more than 140 ms since lastLaneTime, and only when the single
     * lane worker has finished. For example, with lastLaneTime 2000, a frame at 2140 is skipped
     * and one at 2141 is due.
     */
    public final boolean isDetectionDue(long timestamp) {
        LaneDetector laneDetector;
        return Preferences.isLanes() && timestamp - this.controller.lastLaneTime > 140 && (laneDetector = this.controller.laneProcessor) != null && AppUtils.isThreadTerminated(laneDetector.worker);
    }

    @Override
    public boolean needsProcessing(long timestamp) {
        // Uses the same three checks that processFrame makes, and stops at the first one that is
        // true.
        return isTrackingDue(timestamp) || isRecognitionReady() || isDetectionDue(timestamp);
    }

    /**
     * While recording, the button has no image and only the shadow background. Otherwise it has no
     * background and only the record image.
     */
    public void updateRecordButton(boolean recording, boolean pausedOrRestarting) {
        if (!recording) {
            // Resource id 0 clears the background, so only the record image shows;
            // pausedOrRestarting picks the yellow variant.
            this.controller.recordIcon.setBackgroundResource(0);
            this.controller.recordIcon.setImageResource(pausedOrRestarting ? R.drawable.record_rec_yellow : R.drawable.record_rec);
        } else {
            this.controller.recordIcon.setImageResource(0);
            this.controller.recordIcon.setBackgroundResource(R.drawable.shadow_image);
        }
        DetectionOverlay detectionOverlay = this.controller.obstacleProcessor;
        if (detectionOverlay != null) {
            // The overlay interval follows the service's recording state, not the recording argument.
            detectionOverlay.updateInterval(this.controller.isServiceRecording());
        }
    }

    @Override
    public void processFrame(Mat mat, Bitmap bitmap, long timestamp) {
        // No frame work happens until the controller's safe zone has been shown.
        if (!this.controller.safeZoneShown) {
            return;
        }
        Preferences.isFeatureEnabled();
        boolean isTrackingDue = isTrackingDue(timestamp);
        boolean isRecognitionReady = isRecognitionReady();
        boolean isDetectionDue = isDetectionDue(timestamp);
        // All three checks run before the grayscale conversion, so a frame with no work due, or a
        // null mat, costs no conversion.
        if ((!isTrackingDue && !isRecognitionReady && !isDetectionDue) || mat == null) {
            return;
        }
        // RGBA to grayscale
        Imgproc.cvtColor(mat, this.controller.frameMat, Imgproc.COLOR_RGBA2GRAY, 1);
        if (isTrackingDue) {
            // The 126 ms throttle restarts from this frame. isTrackingDue already required at
            // least one of the two workers to be finished.
            this.controller.lastSignTime = timestamp;
            final SignDetector signDetector = this.controller.signs;
            final Mat grayMat = this.controller.frameMat;
            if (AppUtils.isThreadTerminated(signDetector.workerThread)) {
                // Both the colour and gray frames are released and replaced with clones, so this
                // worker owns copies that the next cvtColor into the shared frameMat cannot
                // change. Calling release frees the native memory of the previous copies.
                signDetector.frame.release();
                signDetector.frame = mat.clone();
                signDetector.grayFrame.release();
                signDetector.grayFrame = grayMat.clone();
                signDetector.workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        signDetector.detectFirstRegion();
                    }
                });
                signDetector.workerThread.start();
            }
            // The second region worker is checked on its own, so it can be restarted while the
            // first is still running, and the reverse.
            if (AppUtils.isThreadTerminated(signDetector.workerThread2)) {
                signDetector.frame2.release();
                signDetector.frame2 = mat.clone();
                signDetector.grayFrame2.release();
                signDetector.grayFrame2 = grayMat.clone();
                signDetector.workerThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        signDetector.detectSecondRegion();
                    }
                });
                signDetector.workerThread2.start();
            }
        }
        if (isRecognitionReady) {
            DetectionOverlay detectionOverlay = this.controller.obstacleProcessor;
            // The worker is read once: switching vehicles off on the main thread clears it.
            DetectionOverlay.DetectionWorker worker = detectionOverlay != null ? detectionOverlay.worker : null;
            if (worker != null) {
                // The overlay worker is given the Bitmap, not the Mat or the grayscale copy.
                worker.drawFrame(bitmap);
            }
        }
        if (isDetectionDue) {
            final LaneDetector laneDetector = this.controller.laneProcessor;
            Mat grayMat = this.controller.frameMat;
            Point leftPoint = this.controller.leftPoint;
            Point rightPoint = this.controller.rightPoint;
            boolean started = false;
            if (AppUtils.isThreadTerminated(laneDetector.worker)) {
                // The lane worker receives only a clone of the grayscale frame.
                laneDetector.frame = grayMat.clone();
                laneDetector.worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        laneDetector.detectLanes();
                    }
                });
                laneDetector.worker.start();
                started = true;
            }
            // The road view gets the controller's latest lane points on every due frame, whether
            // or not a worker was started, but only while the view is visible and leftPoint is
            // set.
            if (laneDetector.roadView != null && laneDetector.roadView.getVisibility() == View.VISIBLE && leftPoint != null) {
                laneDetector.roadView.setPoints(leftPoint, rightPoint);
            }
            // Keeps lastLaneTime unchanged when no worker was started, so the next frame retries
            // without waiting another 140 ms.
            if (started) {
                this.controller.lastLaneTime = timestamp;
            }
        }
    }

    public final boolean isRecognitionReady() {
        if (!Preferences.isDistanceCtrl()) {
            return false;
        }
        DetectionOverlay detectionOverlay = this.controller.obstacleProcessor;
        // Ready only when distance control is enabled, the overlay worker thread is alive, and
        // that worker has set frameReady.
        return detectionOverlay != null && AppUtils.isThreadAlive(detectionOverlay.worker) && detectionOverlay.worker != null && detectionOverlay.worker.frameReady;
    }
}
