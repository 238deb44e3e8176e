/*
 * Feeds camera frames to a TensorFlow Lite object detector on a background thread and shows the
 * results in an ObstacleView. Each frame passed to DetectionWorker.drawFrame is scaled into one
 * shared 300x300 bitmap. The worker runs recognition on that bitmap and hands the detection list
 * to the view. drawFrame and the worker take turns on a lock, so a frame is drawn only while the
 * worker is idle and the others are dropped. setEnabled starts or stops the worker and posts a
 * VisibilityTask to show or hide the view, and updateInterval tunes the interpreter's thread count
 * while detection is on.
 */
package app.vision;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.detectmodules.obstacledetection.ObstacleView;
import com.lorsabex.ugvassistant.detectmodules.obstacledetection.TFLiteObjectDetection;

import kotlin.jvm.internal.Intrinsics;
import app.tflite.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DetectionOverlay {
    public final ObstacleView view;
    public final Bitmap frame;
    public final Canvas canvas;
    public final Matrix transform;
    public TFLiteObjectDetection detector;
    public DetectionWorker worker;
    /**
     * Checked by updateInterval, which does nothing while detection is off.
     */
    public volatile boolean enabled;

    public DetectionOverlay(Context context, ObstacleView obstacleView) {
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
        if (obstacleView == null) {
            Intrinsics.checkNotNullParameter(obstacleView, "obstacleView");
            throw null;
        }
        this.view = obstacleView;
        this.view.updateMatrices();
        // Fixed detector input size; frame is the only image that recognizeImage sees, and canvas
        // draws into it.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "Bitmap.createBitmap(size\u2026 Bitmap.Config.ARGB_8888)");
        frame = bitmap;
        canvas = new Canvas(frame);
        // Preview height is passed as the source width and width as the height, with no rotation
        // and no crop, so the matrix only scales each axis: for a 1280x720 preview, x scales by
        // 300/720 and y by 300/1280.
        transform = TransformFactory.createTransform(AppUtils.previewHeight, AppUtils.previewWidth, 300, 300, 0, false);
        
        // If loading the model fails, detector stays null; updateInterval then does nothing and
        // the worker publishes empty result lists.
        try {
            AssetManager assetManager = context.getAssets();
            Intrinsics.checkNotNullExpressionValue(assetManager, "context.assets");
            detector = TFLiteObjectDetection.create(assetManager);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void updateInterval(boolean lowPerformance) {
        if (enabled) {
            TFLiteObjectDetection detectorInstance = detector;
            if (detectorInstance != null) {
                // Thread count for the interpreter; it stays 1 unless a branch below raises it.
                int interval = 1;
                boolean isSignDetection = Preferences.isSignDetection();
                Preferences.isLanes();
                
                int availableProcessors = detectorInstance.availableProcessors;
                
                // With 8 processors: low performance without sign detection or AR recording gives
                // 8/3 = 2; normal mode without sign detection gives 8/2 = 4; normal mode with sign
                // detection gives 8/3 = 2; every other case keeps 1.
                if (lowPerformance) {
                    if (!isSignDetection && !Preferences.isRecordAugmentedReality() && availableProcessors > 4) {
                        interval = availableProcessors / 3;
                    }
                } else if (!isSignDetection) {
                    if (availableProcessors >= 2) {
                        interval = availableProcessors / 2;
                    }
                } else if (availableProcessors >= 3) {
                    interval = availableProcessors / 3;
                }
                
                // setNumThreads is called only when the count differs from the one recorded on the
                // detector.
                if (interval != detectorInstance.numThreads) {
                    Interpreter interpreter = detectorInstance.interpreter;
                    if (interpreter == null) {
                        Intrinsics.checkNotNull(interpreter);
                        throw null;
                    }
                    interpreter.setNumThreads(interval);
                    detectorInstance.numThreads = interval;
                }
            }
        }
    }

    public final void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        
        if (isEnabled) {
            // A new worker is created only when AppUtils reports the current one as terminated.
            if (AppUtils.isThreadTerminated(worker)) {
                worker = new DetectionWorker();
                if (worker != null) {
                    worker.start();
                }
            }
        } else {
            if (AppUtils.isThreadAlive(worker)) {
                if (worker != null) {
                    worker.requestStop();
                }
            }
            // Removes the last results from the view when detection stops.
            view.clear();
        }
        
        // The visibility change is posted to the main thread, whichever thread calls this method.
        AppUtils.postOnMainThread(new VisibilityTask(this, isEnabled));
    }

    public final class DetectionWorker extends Thread {
        public volatile boolean running = true;
        public final Object lock = new Object();
        /**
         * Starts true, so the worker's first pass runs on the still-blank bitmap before any frame
         * has been drawn.
         */
        public volatile boolean frameReady = true;

        public final void drawFrame(Bitmap bitmap) {
            if (bitmap == null) {
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
                throw null;
            }
            // Frames that arrive while the worker is busy fail this check and are dropped rather
            // than queued; the check is made before taking the lock, so callers are not held up by
            // a detection in progress.
            if (frameReady) {
                synchronized (lock) {
                    frameReady = false;
                    canvas.drawBitmap(bitmap, transform, null);
                    // Wakes the worker from lock.wait() so it runs detection on the frame just
                    // drawn.
                    lock.notify();
                }
            }
        }

        @Override
        public void run() {
            while (running) {
                // The lock is held for the whole detection, so drawFrame cannot redraw frame while
                // recognizeImage is reading it.
                synchronized (lock) {
                    if (!running) {
                        break;
                    }
                    
                    TFLiteObjectDetection detectorInstance = detector;
                    List<Detections.Detection> detections;
                    if (detectorInstance == null || (detections = detectorInstance.recognizeImage(frame)) == null) {
                        detections = new ArrayList<>();
                    }
                    
                    view.setResults(detections);
                    
                    if (!running) {
                        break;
                    }
                    
                    // This is set while the lock is still held, and wait() releases the lock, so
                    // the next drawFrame gets in only after the worker is waiting.
                    frameReady = true;
                    
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread.
                        return;
                    }
                    
                    if (!running) {
                        break;
                    }
                }
            }
        }

        public final void requestStop() {
            running = false;
            synchronized (lock) {
                // Wakes a worker that is blocked in wait(), so it sees running is false and exits.
                lock.notify();
            }
            // Drops the overlay's reference to this thread.
            worker = null;
        }
    }
}
