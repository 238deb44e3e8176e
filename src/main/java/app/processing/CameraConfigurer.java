/*
 * Fixes the preview and recording sizes, lays out the overlays on the main thread, and feeds
 * camera frames to a waiting worker. selectPreviewSize picks the sizes from the supported list and
 * the preferences, and stores them in AppUtils statics. setupOverlays reads those statics to
 * compute view scales, zoom bounds, the driving layout and the position of the block icon. A zero
 * frameHeight sends it down an error path instead. onFrameAvailable ignores frames until
 * setupOverlays has set setupDone, then passes each accepted frame to service.frameBuffers under
 * service.lock.
 */
package app.processing;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;

import app.camera.core.CameraSource;
import app.camera.core.FrameSize;
import camera.stream.TexturePreview;
import app.motion.MotionDetector;
import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;

import java.util.List;

import org.opencv.core.Mat;

public class CameraConfigurer implements CameraSource.Callback {

    public final AppService service;

    public CameraConfigurer(AppService service) {
        this.service = service;
    }

    public void setupOverlays() {
        // selectPreviewSize replaces frameHeight with the chosen preview height, so zero here is
        // treated as a camera failure. The controller's service is shut down, the activity
        // finishes and an error toast is posted.
        if (AppUtils.frameHeight == 0) {
            FrameProcessor listener = (FrameProcessor) service.frameListener;
            if (listener.controller.service != null)
                try {
                    // An IllegalArgumentException from shutdown is ignored, so the activity still
                    // finishes and the error toast still appears.
                    listener.controller.service.shutdown(false);
                    listener.controller.service = null;
                } catch (IllegalArgumentException e) {
                }

            listener.controller.mainActivity.finish();
            AppUtils.postLongToast(R.string.camera_error);

            return;
        }

        // Everything else runs on the main thread because it reads view sizes and touches views,
        // which Android allows only on that thread.
        AppUtils.postOnMainThread(() -> {
            int w = AppUtils.frameHeight;
            int h = AppUtils.previewWidth;

            CameraSource camera = ((TexturePreview) service.previewSurface).camera;
            // With no camera, both view angles fall back to 50.
            double viewAngles[] = camera == null ? new double[]{50, 50} : camera.getViewAngles();

            FrameProcessor listener = (FrameProcessor) service.frameListener;
            // The buffer size is set only when the TextureView already has a surface texture.
            if (listener.controller.textureView.getSurfaceTexture() != null)
                listener.controller.textureView.getSurfaceTexture().setDefaultBufferSize(w, h);

            View mainView = listener.controller.rootView.findViewById(R.id.mainView);
            AppUtils.viewWidth = mainView.getWidth();
            AppUtils.viewHeight = mainView.getHeight();

            // Maps frame pixels to view pixels. For example, a view width of 1080 over a
            // frameHeight of 720 gives a scaleX of 1.5.
            AppUtils.scaleX = (AppUtils.viewWidth * 1.0) / AppUtils.frameHeight;
            AppUtils.scaleY = (AppUtils.viewHeight * 1.0) / AppUtils.previewWidth;

            // If either dimension is above 1300, the pair is clamped to 1280 and 720 while keeping
            // which one is larger. For example, previewHeight 1080 and previewExtent 1920 become
            // 720 and 1280. frameHeight, previewWidth and the scales computed above keep the
            // unclamped values.
            if (w > 1300 || h > 1300) {
                if (AppUtils.previewHeight > AppUtils.previewExtent) {
                    AppUtils.previewHeight = 1280;
                    AppUtils.previewExtent = 720;
                } else {
                    AppUtils.previewHeight = 720;
                    AppUtils.previewExtent = 1280;
                }
            }

            // Unlike the scales, the zoom bounds use the possibly clamped previewHeight and
            // previewExtent.
            AppUtils.zoomMin = (AppUtils.viewWidth * 1.0) / AppUtils.previewHeight;
            AppUtils.zoomMax = (AppUtils.viewHeight * 1.0) / AppUtils.previewExtent;

            listener.controller.frameMat = new Mat();

            // Regions, view angles, layout, the safe zone and modules are set up only when
            // portrait has previewHeight at least previewExtent, or landscape has previewHeight at
            // most previewExtent.
            if ((!listener.controller.portrait && AppUtils.previewHeight > AppUtils.previewExtent) || (listener.controller.portrait && AppUtils.previewHeight < AppUtils.previewExtent)) ;
            else {
                listener.controller.signs.initRegions();

                FrameProcessor2 controller = listener.controller;
                controller.maxAngle = viewAngles[0];
                controller.fieldOfView = viewAngles[1];

                controller.computeLayout();

                if (Preferences.isRecordAugmentedReality() && Preferences.isARLane()) {
                    // The speed over the braking-distance preference is turned into a trajectory
                    // index by distanceToIndex. That index offsets the trajectory bottom, which
                    // gives the safe-zone points.
                    double distance = controller.speed / Preferences.getBrakingDistance();
                    controller.service.setSafeZonePoints(controller.trajectory.setBottomOffset(controller.distanceToIndex(distance)));
                }

                listener.controller.applyModules();

                listener.controller.safeZoneShown = true;
            }

            // The pipeline is started after the layout is computed and before the icon is scaled.
            service.initPipeline();

            int pw = AppUtils.previewWidth;

            int margin = (int) (pw * 0.02);
            int signH = (int) (pw * 0.11);

            // This is the bitmap width scaled to height signH while keeping its aspect. With
            // previewWidth 720, signH is 79 and margin is 14, so a 100 by 50 bitmap becomes 158 by
            // 79.
            double ratio = ((signH * 1.0) / (service.blockBitmap.getHeight()) * (service.blockBitmap.getWidth()));
            service.blockBitmap = AppUtils.scaleBitmap(service.blockBitmap, (int) ratio, signH);
            service.blockBitmap = AppUtils.setBitmapAlpha(service.blockBitmap, 128);

            // The icon is right-aligned inside the frame width, one margin in from the edge.
            service.iconX = AppUtils.frameHeight - service.blockBitmap.getWidth() - margin;
            // The bottom edge is the full previewWidth when recording augmented reality, otherwise
            // the top 14% band; the icon sits one margin above it.
            service.iconY = (Preferences.isRecordAugmentedReality() ? AppUtils.previewWidth : (int) (AppUtils.previewWidth * 0.14)) - service.blockBitmap.getHeight() - margin;

            // Set last, so onFrameAvailable drops frames until every value above is ready.
            service.setupDone = true;
        });
    }

    public FrameSize selectPreviewSize(List<Camera.Size> list, int displayRotation) {
        // Orientation values 0 and 1 count as portrait.
        boolean portrait = Preferences.getOrientation() < 2;

        List<String> resolutions = AppUtils.getSupportedResolutions(list);
        String requested = Preferences.chooseRecordResolution(resolutions);

        // 1280x720 is preferred when supported, unless the requested resolution contains
        // 1920x1080. Then 1920x1080 is used if supported, and otherwise the record resolution
        // preference.
        if (resolutions.contains("1280x720") && !requested.contains("1920x1080")) {
            int w = 1280;
            int h = 720;

            if (!portrait) {
                AppUtils.previewHeight = h;
                AppUtils.previewExtent = w;
            } else {
                AppUtils.previewHeight = w;
                AppUtils.previewExtent = h;
            }

        } else if (resolutions.contains("1920x1080")) {
            int w = 1920;
            int h = 1080;

            if (!portrait) {
                AppUtils.previewHeight = h;
                AppUtils.previewExtent = w;
            } else {
                AppUtils.previewHeight = w;
                AppUtils.previewExtent = h;
            }

        } else {
            // The preference must read as two integers joined by "x"; otherwise split or parseInt
            // throws.
            String res[] = Preferences.getRecordRes().split("x");

            if (portrait) {
                AppUtils.previewHeight = Integer.parseInt(res[0]);
                AppUtils.previewExtent = Integer.parseInt(res[1]);
            } else {
                AppUtils.previewHeight = Integer.parseInt(res[1]);
                AppUtils.previewExtent = Integer.parseInt(res[0]);
            }
        }

        // The record size is always taken from the preference, whichever preview branch ran, with
        // width and height swapped for landscape.
        String recordRes[] = Preferences.getRecordRes().split("x");

        if (portrait) {
            AppUtils.recordWidth = Integer.parseInt(recordRes[0]);
            AppUtils.recordHeight = Integer.parseInt(recordRes[1]);
        } else {
            AppUtils.recordWidth = Integer.parseInt(recordRes[1]);
            AppUtils.recordHeight = Integer.parseInt(recordRes[0]);
        }

        // frameHeight and previewWidth, which setupOverlays reads later, mirror the chosen pair.
        // For example, 1280x720 in portrait gives frameHeight 1280 and previewWidth 720.
        AppUtils.frameHeight = AppUtils.previewHeight;
        AppUtils.previewWidth = AppUtils.previewExtent;

        // The encoder gets the record size, while the caller gets the preview size.
        service.controller.encoder.recordSize = new FrameSize(AppUtils.recordWidth, AppUtils.recordHeight);
        return new FrameSize(AppUtils.frameHeight, AppUtils.previewWidth);
    }

    public void onFrameAvailable(byte[] frame) {
        if (!service.setupDone)
            return;

        // Frames are queued only while the preview needs processing or the motion detector waits for one
        if (!(service.previewActive && App.initialized && ((FrameProcessor) service.frameListener).needsProcessing(SystemClock.uptimeMillis())) && !(service.detector != null && service.detector.state == MotionDetector.NOOP))
            return;

        // The frame array itself is stored in the current slot, frameFlag marks it as new, and
        // notify wakes one thread waiting on service.lock.
        synchronized (service.lock) {
            service.frameBuffers[service.frameIndex].data = frame;
            service.frameFlag = true;
            service.lock.notify();
        }
    }
}
