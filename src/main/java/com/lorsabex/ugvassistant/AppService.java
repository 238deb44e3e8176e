/*
 * Runs the camera stream, recording and per-frame analysis as an Android Service that bound
 * clients reach through LocalBinder. startStream builds the StreamController and
 * VideoRecorderWrapper, and initPipeline then sizes the conversion buffers, bitmaps and paints to
 * the frame and starts FrameWorker. A ready frame is signalled by setting frameFlag under lock;
 * the worker swaps frameIndex and passes the other buffer to processFrame, which converts NV21 to
 * RGBA, hands the result to frameListener and feeds the MotionDetector while recording.
 * drawOverlay paints lanes, signs, vehicle boxes and text, updateNotification keeps the foreground
 * notification in step with recording, and shutdown releases everything in reverse.
 */
package com.lorsabex.ugvassistant;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import app.motion.MotionDetector;
import app.processing.CameraConfigurer;
import app.processing.ClockUpdater;
import app.processing.FrameProcessor;
import app.processing.FrameProcessor2;
import app.processing.OverlayRenderer;
import app.processing.RecordingStopHandler;
import app.processing.ServiceCallback;
import app.processing.ServiceIntentReceiver;
import app.processing.VideoRecorderWrapper;
import app.util.AppUtils;
import app.util.Preferences;
import app.vision.VehicleRect;

import camera.callback.CallbackList;
import camera.config.CameraSettings.ConfigBuilder;
import camera.config.TimeRange;
import camera.stream.PreviewConfig;
import camera.stream.PreviewSurface;
import camera.stream.StreamController;
import camera.stream.TexturePreview;

import com.lorsabex.ugvassistant.ui.MainActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class AppService extends Service {

    /**
     * Drawable resource id of the sign in the top-left slot; drawOverlay treats 0 or less as no
     * sign and uses the id as a key into signBitmaps.
     */
    public int leftSignId = 0;

    public int rightSignId = 0;

    public int centerSignId = 0;

    /**
     * Copied from Preferences.isRecordIfMoving in initPipeline; when true a MotionDetector is
     * created and frames reach it only while the recorder is recording.
     */
    public boolean useRecorder;

    /**
     * Second text line, drawn only when Preferences.isEnLoc is on and the value is non-null.
     */
    public String bottomText;

    /**
     * Position where blockBitmap is drawn whenever AppUtils.enabled is false.
     */
    public float iconX;

    public float iconY;

    public boolean setupDone;

    /**
     * Leading part of the overlay text whenever Preferences.isEnTime is on.
     */
    public String addressText = "";

    /**
     * Printed with one decimal and a grouping separator, so 1234.56 in the English locale shows as
     * "1,234.6", followed by speedUnit.
     */
    public float speed = 0.0f;

    public Locale locale;

    /**
     * Full date and time pattern chosen in onCreate from the system 24-hour setting.
     */
    public DateFormat timeFormat;

    public DateFormat dateFormat;

    /**
     * Each entry is {x, y, value}; drawOverlay truncates x and y to int and prints value with at
     * most two decimals at that point.
     */
    public List<double[]> pointMarkers;

    public Context context;

    /**
     * System notification manager fetched in onCreate; shutdown uses it to cancel every
     * notification of the app.
     */
    public NotificationManager notificationManager;

    /**
     * Shown at (iconX, iconY) on the overlay while AppUtils.enabled is false.
     */
    public Bitmap blockBitmap = AppUtils.loadBitmapResource(R.drawable.block);

    /**
     * Target of canvas; created only when initPipeline needs a scaled or rotated copy of the
     * frame.
     */
    public Bitmap overlayBitmap;

    /**
     * Needs at least four points: drawOverlay joins indexes 0-2, 2-3 and 3-1 in red, leaving 0-1
     * open.
     */
    public List<Point> safeZonePoints;

    /**
     * Guarded by its own monitor, because setDetections replaces the contents while drawOverlay
     * iterates them.
     */
    public final List<VehicleRect> detections = new ArrayList<>();

    public Paint textPaint;

    public Paint strokePaint;

    public Paint boxPaint;

    /**
     * Main-thread runnable that is removed before being replaced or posted again, so only one
     * chain of updates runs.
     */
    public Runnable clockUpdater;

    /** Canvas that draws the transformed frame into the overlay bitmap. */
    public Canvas canvas;

    /**
     * Scaled sign bitmaps keyed by their drawable resource id, filled in initPipeline only when
     * sign markers and augmented reality are both on.
     */
    public SparseArray<Bitmap> signBitmaps;

    /**
     * Returned for every bind; clients reach the service through its outer field.
     */
    public final IBinder binder = new LocalBinder();

    /** Size of the overlay info text. */
    public int textSize;

    /** Margin of the overlay info text. */
    public int textPadding;

    /** Size of the text displayed on each marker. */
    public int labelTextSize;

    /** Padding between all sign markers and screen edges. */
    public int markerMargin;

    /** Y-coordinate of the bottom text when augmented reality is off. */
    public int speedTextY;

    /** Offset of the bottom text from the canvas bottom in augmented reality mode. */
    public int bottomMargin;

    /** Sign marker width including its margin. */
    public int signWidth;

    /**
     * Maps frameBitmap into overlayBitmap, scaling to 1280x720 or 720x1280 and rotating 180
     * degrees for orientation 1.
     */
    public Matrix matrix;

    /**
     * RenderScript input holding one NV21 frame of frameHeight * previewWidth * 3 / 2 bytes.
     */
    public Allocation in;

    /**
     * Output allocation backed by frameBitmap, so copyTo fills that bitmap with the RGBA pixels.
     */
    public Allocation out;

    /**
     * Intrinsic that converts the bytes in in to RGBA in out.
     */
    public ScriptIntrinsicYuvToRGB yuv;

    /**
     * Unrotated RGBA frame; its width and height follow the orientation chosen in initPipeline.
     */
    public Bitmap frameBitmap;

    /**
     * Downscaled copy 640 pixels wide, created only when frameHeight is over 640.
     */
    public Bitmap previewBitmap;

    public RenderScript renderScript;

    /**
     * Custom notification layout whose title and button icon updateNotification rewrites on each
     * call.
     */
    public RemoteViews notificationView;

    /**
     * Notification button broadcast; startStopIntent and deleteIntent share request code 1314 but
     * differ in action, so they stay separate PendingIntents.
     */
    public PendingIntent startStopIntent;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;

    /**
     * processFrame converts and delivers frames only while this is true and App.initialized is
     * set.
     */
    public boolean previewActive;
    /**
     * Set through setFrameListener; shutdown and the recorder callback cast it to FrameProcessor,
     * so any other implementation fails there with a ClassCastException.
     */
    public FrameListener frameListener;

    /** Numeric index of notification raised by the service. */
    private static final int NOTIFICATION_ID = 124;

    /**
     * Worker running FrameWorker; shutdown joins it before freeing the frame buffers.
     */
    public Thread frameWorkerThread;

    /** Set once the service starts shutting down. */
    public boolean stopping;

    /** Access this object to synchronize internal threads. */
    public final Object lock = new Object();

    /** Tells the frame worker thread to finish. */
    public boolean stopRequested;

    /** Index of the current frame buffer; the worker processes the other one. */
    public int frameIndex = 0;

    /** Set when a new frame is ready and cleared by the worker thread. */
    public boolean frameFlag = false;

    /**
     * Preview surface taken from the controller config after the stream is created.
     */
    public PreviewSurface previewSurface;

    /** Receives the service stop, notification, GPS and address broadcasts. */
    public BroadcastReceiver receiver = new ServiceIntentReceiver(this);

    /**
     * Consumer side of the two-buffer handoff: it waits on lock until a frame is ready or a stop
     * is requested, then processes the buffer the producer is not writing.
     */
    private class FrameWorker implements Runnable {

        @Override
        public void run() {

            // Maintained outside the loop, this variable brings information from
            // the first code block to the second.
            boolean notify;

            // Each pass clears notify, so a wake-up caused only by stopRequested processes
            // nothing.
            do {
                notify = false;
                // Waiting in a loop guards against spurious wake-ups; an interrupt simply falls
                // through to the flag checks.
                synchronized (lock) {
                    try {
                        while (!frameFlag && !stopRequested) lock.wait();
                    }
                    catch (InterruptedException e) {
                        // Ignored.
                    }
                    // Trace: with frameIndex 0 and frameFlag set, frameIndex becomes 1 and the
                    // worker processes buffer 1 - 1 = 0, the one just filled.
                    if (frameFlag) {
                        // Swap buffers so the new frame is processed.
                        frameIndex = 1 - frameIndex;
                        frameFlag = false;
                        notify = true;
                    }
                }
                // Runs outside the lock so the producer can fill the next buffer meanwhile; an
                // empty yuv Mat means that slot holds no frame.
                if (!stopRequested && notify && !yuvMats[1 - frameIndex].empty()) {
                    try {
                        // A CvException from one frame is swallowed so it cannot end the worker
                        // loop.
                        processFrame(frameBuffers[1 - frameIndex]);
                    }
                    catch (CvException ignored) {
                        // No operation
                    }
                }
            } while(!stopRequested);
        }
    }

    /**
     * Created once by startStream and released and cleared in shutdown.
     */
    public StreamController controller;

    /**
     * Recorder wrapper created with the controller; recording state checks read control.recorder.
     */
    public VideoRecorderWrapper control;

    /**
     * Present only when useRecorder is set; shutdown releases its Mats and clears it.
     */
    public MotionDetector detector;

    /**
     * Raw NV21 bytes of one camera frame, one instance for each half of the double buffer.
     */
    public class FrameBuffer {
        public byte[] data;
    }

    /** NV21 frame mats, one for each frame buffer. */
    public Mat[] yuvMats;

    /**
     * Two buffers indexed by frameIndex and 1 - frameIndex, created in initPipeline.
     */
    public FrameBuffer[] frameBuffers;

    /**
     * RGBA Mat with previewWidth rows and frameHeight columns that receives the bitmap handed to
     * frameListener.
     */
    public Mat rgbMat;

    /**
     * Runs on the worker thread; the conversion and listener call depend on preview state, while
     * the motion detector hand-off depends only on recording.
     */
    public void processFrame(FrameBuffer buffer) {
        if (previewActive && App.initialized) {
            long timestamp = SystemClock.uptimeMillis();
            // needsProcessing lets the listener skip frames by timestamp; a recycled frameBitmap
            // would make copyTo fail, so that frame is skipped.
            if (frameListener.needsProcessing(timestamp) && !frameBitmap.isRecycled()) {
                // NV21 bytes go in, the intrinsic writes RGBA to out, and out is copied into
                // frameBitmap.
                in.copyFrom(buffer.data);
                yuv.forEach(out);
                out.copyTo(frameBitmap);
                // A non-null canvas means initPipeline chose the scaled or rotated path, so the
                // listener receives overlayBitmap instead of frameBitmap.
                if (canvas != null) {
                    // Returning here also skips the motion detector hand-off further down for this
                    // frame.
                    if (overlayBitmap.isRecycled()) {
                        return;
                    }
                    canvas.drawBitmap(frameBitmap, matrix, null);
                    Utils.bitmapToMat(overlayBitmap, rgbMat, false);
                    frameListener.processFrame(rgbMat, overlayBitmap, timestamp);
                }
                else {
                    Utils.bitmapToMat(frameBitmap, rgbMat, false);
                    frameListener.processFrame(rgbMat, frameBitmap, timestamp);
                }
            }
        }

        // Runs even when the preview step above was skipped, so motion is still checked while
        // recording with no visible preview.
        if (useRecorder && control.recorder.recording) {
            MotionDetector detector = this.detector;
            byte[] data = buffer.data;
            // Hand the frame to the detector only while it is idle.
            if (detector.state == MotionDetector.NOOP) {
                // CAPTURE_NEXT_FRAME marks the detector busy, so later frames are dropped until it
                // goes back to NOOP. The bytes are copied into detector.frame starting at row 0,
                // column 0.
                detector.state = MotionDetector.CAPTURE_NEXT_FRAME;
                detector.frame.put(0, 0, data);
            }
        }
    }

    /**
     * Binder handed to clients, which reach this service instance through outer.
     */
    public class LocalBinder extends Binder {
        public final AppService outer = AppService.this;
    }

    /** Receiver of the frames processed by the service. */
    public interface FrameListener {
        /**
         * Called with the frame's uptime in milliseconds; false skips conversion of that frame.
         */
        boolean needsProcessing(long timestamp);

        /**
         * Receives the RGBA Mat and the bitmap it was copied from, sharing one timestamp.
         */
        void processFrame(Mat mat, Bitmap bitmap, long timestamp);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up formats, receivers and pending intents before any stream exists; startStream and
     * initPipeline come later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        context = this;
        notificationView = new RemoteViews(getPackageName(), R.layout.notification);
        // English locale fixes the decimal and grouping separators used in the overlay numbers.
        locale = Locale.ENGLISH;
        timeFormat = android.text.format.DateFormat.is24HourFormat(context) ?
                new SimpleDateFormat("yyyy.MM.dd HH':'mm':'ss", locale) :
                new SimpleDateFormat("yyyy.MM.dd hh':'mm':'ss a", locale);
        dateFormat = AppUtils.getTimeFormat(context);
        // Otherwise the speed unit stays at its default of km/h.
        if (Preferences.isMphUnits()) speedUnit = "mph";

        // Stop and notification-button actions come as global broadcasts, while permission, GPS
        // and address updates arrive as local ones; shutdown unregisters both.
        AppUtils.registerReceiver(receiver, new String[]{
                "com.lorsabex.ugvassistant.service_stop",
                "com.lorsabex.ugvassistant.start_stop_notification"});
        AppUtils.registerLocalReceiver(receiver, new String[]{
                "com.lorsabex.ugvassistant.start_after_permission",
                "com.lorsabex.ugvassistant.gps",
                "com.lorsabex.ugvassistant.address"});
        signBitmaps = new SparseArray<>();
        startStopIntent = PendingIntent.getBroadcast(context, 1314,
                new Intent().setAction("com.lorsabex.ugvassistant.start_stop_notification"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // SINGLE_TOP brings back an existing MainActivity on top instead of stacking a new one
        // when the notification is tapped.
        contentIntent = PendingIntent.getActivity(context, 10,
                new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        deleteIntent = PendingIntent.getBroadcast(context, 1314,
                new Intent().setAction("com.lorsabex.ugvassistant.service_stop"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Drops any runnable still posted from an earlier instance before a new ClockUpdater
        // replaces it.
        AppUtils.removeMainThreadCallback(clockUpdater);
        clockUpdater = new ClockUpdater(this);
    }

    /**
     * shutdown may throw IllegalStateException here, and it is swallowed so destruction still
     * completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            shutdown(true);
        }
        catch (IllegalStateException ignored) {
        }
    }

    /**
     * Removing the app from recents shuts everything down as a close, which skips the recording
     * restart inside shutdown.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        shutdown(true);
    }

    /**
     * False below the AppUtils API 23 gate or before control exists.
     */
    public boolean isStreamPaused() {
        return AppUtils.isApi23OrHigher && control != null && control.recorder.paused;
    }

    /**
     * False until startStream has created control.
     */
    public boolean isRecording() {
        return control != null && control.recorder.recording;
    }

    /**
     * Passes the current recording state to notifyState; control must already exist.
     */
    public void toggleRecording() {
        control.notifyState(control.recorder.recording);
    }

    /**
     * Rebuilds the whole notification on each call, then starts or stops the motion detection
     * thread to match the recording state.
     */
    public void updateNotification(boolean recording, boolean paused) {
        // After shutdown has begun nothing is posted, so a late call cannot bring the notification
        // back.
        if (stopping) return;

        if (recording || paused) {
            setButtonIcon(R.drawable.ic_record_stop_icon);
            notificationView.setTextViewText(R.id.title,
                    getString(paused ? R.string.paused : R.string.recording));
        } else {
            setButtonIcon(R.drawable.ic_record_start_icon);
            notificationView.setTextViewText(R.id.title, getString(R.string.app_name));
        }
        notificationView.setOnClickPendingIntent(R.id.button, startStopIntent);

        final String channel;
        // Android O and later need a channel before posting; it is created at low importance with
        // sound disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = "UGVAssistantServiceApp";
            NotificationChannel notificationChannel = new NotificationChannel(
                    channel,
                    "UGV Driver Assistant Service",
                    NotificationManager.IMPORTANCE_LOW);
            try {
                // Disable any sound.
                notificationChannel.setSound(null, null);
            }
            catch (Exception ignored) {
                // No operation.
            }
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        else {
            // Below Android O the channel id passed to the builder is ignored by the system.
            channel = "infugva";
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setSmallIcon(R.mipmap.launcher_cropped);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setDeleteIntent(deleteIntent);
        notificationBuilder.setContent(notificationView);

        Notification builtNotification = notificationBuilder.build();
        // When idle before App.initialized is set, the service leaves the foreground and posts a
        // plain notification; in every other case it stays in the foreground.
        if (!recording && !paused) {
            if (!App.initialized) {
                stopForeground(true);
                notificationManager.notify(NOTIFICATION_ID, builtNotification);
            }
            else {
                startForeground(NOTIFICATION_ID, builtNotification);
            }
        }
        else {
            startForeground(NOTIFICATION_ID, builtNotification);
        }

        // Start or stop the motion detector together with the recording.
        if (useRecorder && detector != null && !paused) {
            if (recording) {
                // A new thread is started only when none exists or the old one has ended or been
                // interrupted, so repeated calls while recording do not stack threads.
                if (detector.detectionThread == null ||
                        detector.detectionThread.getState() == Thread.State.TERMINATED ||
                        detector.detectionThread.isInterrupted()) {
                    detector.state = MotionDetector.NOOP;
                    detector.detectionThread = detector.new DetectionThread();
                    detector.detectionThread.start();
                    detector.resetIdleTimer();
                }
            } else {
                // Stopping interrupts and drops the thread and cancels the idle timer, so a later
                // recording starts a fresh one.
                if (detector.detectionThread != null) {
                    detector.detectionThread.interrupt();
                    detector.detectionThread = null;
                }
                if (detector.timer != null) detector.timer.cancel();
                detector.timer = null;
            }
        }
    }

    /**
     * Draws onto the given canvas; every text is painted twice, white fill then black stroke, to
     * outline it.
     */
    public final void drawOverlay(Canvas canvas) {
        if (!AppUtils.enabled) {
            canvas.drawBitmap(blockBitmap, iconX, iconY, null);
        }

        String overlayText = null;
        // Example: time and speed on, addressText "Main St", speed 12.34 and km/h gives "Main St,
        // Speed 12.3 km/h".
        if (Preferences.isEnTime() && Preferences.isEnSpeed()) {
            overlayText = String.format(locale,
                    addressText + ", Speed %1$,.1f " + speedUnit, speed);
        }
        else if (Preferences.isEnTime()) {
            overlayText = addressText;
        }
        else if (Preferences.isEnSpeed()) {
            overlayText = String.format(locale, "Speed %1$,.1f " + speedUnit, speed);
        }
        // A latitude of exactly 0 counts as no location, so the coordinates are left out.
        if (latitude != 0) {
            String format = "Coord %.6f %.6f";
            if (Preferences.isEnTime() || Preferences.isEnSpeed()) {
                // Appends six-decimal coordinates, e.g. ", Coord 55.751244 37.618423", to the text
                // built above.
                overlayText = String.format(locale, overlayText + ", " + format, latitude, longitude);
            }
            else {
                overlayText = String.format(locale, format, latitude, longitude);
            }
        }

        int y;

        // In augmented reality mode labels use labelTextSize, and the size switches back to
        // textSize before the bottom text is drawn.
        if (Preferences.isRecordAugmentedReality()) {
            textPaint.setTextSize(labelTextSize);
            strokePaint.setTextSize(labelTextSize);
            if (Preferences.isARLane()) {
                boxPaint.setColor(Color.RED);
                canvas.drawLine(safeZonePoints.get(0).x, safeZonePoints.get(0).y,
                        safeZonePoints.get(2).x, safeZonePoints.get(2).y,
                        boxPaint);
                canvas.drawLine(safeZonePoints.get(2).x, safeZonePoints.get(2).y,
                        safeZonePoints.get(3).x, safeZonePoints.get(3).y,
                        boxPaint);
                canvas.drawLine(safeZonePoints.get(3).x, safeZonePoints.get(3).y,
                        safeZonePoints.get(1).x, safeZonePoints.get(1).y,
                        boxPaint);

                // Marker values are drawn at their raw point with left alignment, since centre
                // alignment is set only later.
                if (pointMarkers != null) {
                    for (double[] center : pointMarkers) {
                        Point p = new Point((int) center[0], (int) center[1]);
                        String text = new DecimalFormat("#.##").format(center[2]);
                        canvas.drawText(text, p.x, p.y, textPaint);
                        canvas.drawText(text, p.x, p.y, strokePaint);
                    }
                }
            }
            // Rects are left, top, right, bottom: the first sign fills markerMargin to signWidth,
            // exactly the bitmap width, and a second sign sits one signWidth lower.
            if (Preferences.isARrSign()) {
                if (leftSignId > 0 && rightSignId > 0) {
                    canvas.drawBitmap(signBitmaps.get(leftSignId),   null,
                            new Rect(markerMargin, markerMargin,
                            signWidth, signWidth), null);
                    Rect r1 = new Rect(
                            markerMargin, markerMargin + signWidth,
                            signWidth, signWidth + signWidth);
                    canvas.drawBitmap(signBitmaps.get(rightSignId), null, r1, null);
                }
                else if (leftSignId > 0) {
                    canvas.drawBitmap(signBitmaps.get(leftSignId), null,
                            new Rect(
                                    markerMargin, markerMargin,
                                    signWidth, signWidth),
                            null);

                }
                else if (rightSignId > 0) {
                    canvas.drawBitmap(signBitmaps.get(rightSignId), null,
                            new Rect(
                                    markerMargin, markerMargin,
                                    signWidth, signWidth),
                            null);
                }
                // The centre sign goes in the top-right corner, between frameHeight - signWidth
                // and frameHeight - markerMargin.
                if (centerSignId > 0) {
                    canvas.drawBitmap(signBitmaps.get(centerSignId), null,
                            new Rect(
                                    AppUtils.frameHeight - signWidth, markerMargin,
                                    AppUtils.frameHeight - markerMargin, signWidth),
                            null
                    );
                }
            }

            // Mark all detected vehicles.
            textPaint.setTextAlign(Paint.Align.CENTER);
            strokePaint.setTextAlign(Paint.Align.CENTER);

            // Holding the list monitor keeps setDetections from changing the list during
            // iteration.
            synchronized (detections) {
                // The preference is tested on every iteration, so nothing is drawn when vehicle
                // marking is off.
                for (int i=0; Preferences.isARVehicle() && i<detections.size(); ++i) {
                    RectF rect = detections.get(i).rect;
                    // Active detections are outlined in red and the rest in green.
                    boxPaint.setColor(detections.get(i).active ? Color.RED : Color.GREEN);
                    canvas.drawRect(rect, boxPaint);
                    String name = detections.get(i).name;
                    if (name != null) {
                        // Names are centred horizontally and raised half a label height above the
                        // box bottom.
                        canvas.drawText(name,
                                rect.centerX(), rect.bottom - labelTextSize / 2.0f, textPaint);
                        canvas.drawText(name,
                                rect.centerX(), rect.bottom - labelTextSize / 2.0f, strokePaint);
                    }
                }
            }

            textPaint.setTextAlign(Paint.Align.LEFT);
            strokePaint.setTextAlign(Paint.Align.LEFT);

            if (Preferences.isEnTime() || Preferences.isEnSpeed() ||
                    Preferences.isEnLoc() || latitude != 0) {
                textPaint.setTextSize(textSize);
                strokePaint.setTextSize(textSize);
            }

            // The first text line sits textPadding above the bottom edge; the second moves to
            // bottomMargin above it only when a first line exists.
            y = canvas.getHeight() - textPadding;
            if (overlayText != null) {
                canvas.drawText(overlayText, textPadding, y, textPaint);
                canvas.drawText(overlayText, textPadding, y, strokePaint);
            }
            y = overlayText != null ? canvas.getHeight() - bottomMargin : y;
            if (Preferences.isEnLoc() && bottomText != null) {
                canvas.drawText(bottomText, textPadding, y, textPaint);
                canvas.drawText(bottomText, textPadding, y, strokePaint);
            }
        }
        else {
            // Without augmented reality the second line jumps to speedTextY near the top, e.g. 42
            // for previewWidth 720, whenever a first line exists.
            y = canvas.getHeight() - textPadding;
            if (overlayText != null) {
                canvas.drawText(overlayText, textPadding, y, textPaint);
                canvas.drawText(overlayText, textPadding, y, strokePaint);
            }
            y = overlayText != null ? speedTextY : y;
            if (Preferences.isEnLoc() && bottomText != null) {
                canvas.drawText(bottomText, textPadding, y, textPaint);
                canvas.drawText(bottomText, textPadding, y, strokePaint);
            }
        }
    }

    /**
     * Tears down in order: worker thread, receivers, detector, recorder, notification, camera and
     * buffers, ending with the unbind and stopSelf; onClose true skips the recording restart.
     */
    public void shutdown(boolean onClose) {
        // Setting this first makes later updateNotification calls return at once.
        stopping = true;
        AppUtils.removeMainThreadCallback(clockUpdater);
        clockUpdater = null;
        if (frameWorkerThread != null) {
            // The flag is set before notify, so the woken worker leaves its wait loop and exits.
            // It is joined, so no frame is being processed while the buffers below are released.
            stopRequested = true;
            synchronized (lock) {
                lock.notify();
            }
            try {
                frameWorkerThread.join();
            }
            catch (InterruptedException ignored) {
                // No op.
            }
            frameWorkerThread = null;
        }
        // Clearing it keeps a stale ready flag from triggering processing after a restart.
        frameFlag = false;
        // Each unregister is tried separately, so an IllegalArgumentException from one never
        // blocks the other.
        try {
            AppUtils.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException ignored) {
            // No op.
        }
        try {
            AppUtils.unregisterLocalReceiver(receiver);
        }
        catch (IllegalArgumentException ignored) {
            // No op.
        }
        // When not closing, an ongoing or paused recording is handed to prepareRecording before
        // the recorder is stopped.
        if (!onClose && (isRecording() || isStreamPaused())) {
            control.prepareRecording();
        }
        // The detection thread is interrupted before its Mats are released, and the field is
        // cleared so processFrame and updateNotification skip it.
        if (detector != null) {
            if (detector.detectionThread != null) {
                detector.detectionThread.interrupt();
                detector.detectionThread = null;
            }
            if (detector.timer != null) {
                detector.timer.cancel();
            }
            detector.timer = null;
            detector.frame.release();
            detector.resized.release();
            detector = null;
        }
        if (control != null) {
            control.stopRecorder(3);
        }
        stopForeground(true);
        notificationManager.cancelAll();
        if (controller != null) {
            controller.release();
            controller = null;
        }

        // The Mats are freed only after the worker has been joined, so no frame still reads them.
        if (yuvMats != null) {
            try {
                if (yuvMats[0] != null) yuvMats[0].release();
                if (yuvMats[1] != null) yuvMats[1].release();
            }
            catch (NullPointerException ignored) {
                // No op.
            }
            yuvMats = null;
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        // Cleared after release so a second shutdown does not release it twice.
        if (rgbMat != null) {
            rgbMat.release();
            rgbMat = null;
        }

        // Unbinds the activity's connection through the application context. Clearing service
        // makes a repeated shutdown skip the unbind.
        if (frameListener != null) {
            // The listener is expected to be a FrameProcessor whose controller holds the activity
            // and its service connection.
            FrameProcessor listener = (FrameProcessor) frameListener;
            FrameProcessor2 screen = listener.controller;
            if (screen.service != null) {
                try {
                    screen.mainActivity.getApplicationContext().unbindService(
                            listener.controller.serviceConnection);
                }
                catch (IllegalArgumentException ignored) {
                    // No operation
                }
                listener.controller.service = null;
            }
        }

        stopSelf();
    }

    /**
     * The first call builds the camera stream and recorder; later calls only swap the preview
     * surface texture.
     */
    public void startStream(SurfaceTexture surface, int width, int height) {
        if (controller == null) {
            PreviewConfig previewConfig = new PreviewConfig(this, width, height);
            int rotation = 0;
            // Orientation preference mapping: 0 keeps 0 degrees, 1 gives 180, 2 gives 90 and 3
            // gives 270.
            switch (Preferences.getOrientation()) {
                case 1: {rotation = 180; break;}
                case 2: {rotation = 90; break;}
                case 3: {rotation = 270; break;}
            }
            ConfigBuilder builder = new ConfigBuilder(this);
            builder.enabled = true;
            builder.rotation = rotation;
            builder.timeRange = new TimeRange(20000, 30000);
            builder.setFocusMode(Preferences.isFocusModeVideo() ?
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO :
                    Camera.Parameters.FOCUS_MODE_INFINITY);
            builder.customConfigurer = new CameraConfigurer(this);
            CallbackList callbacks = new CallbackList();
            OverlayRenderer overlayRenderer = new OverlayRenderer(this, Preferences.isRecordAugmentedReality());
            if (!callbacks.list.contains(overlayRenderer)) {
                callbacks.list.add(overlayRenderer);
            }
            // Fragment recording caps each file at the fragment length; otherwise the whole
            // maximum length applies.
            long videoMaxLength = Preferences.getRecordMaxMillis();
            long fragmentLength = Preferences.getFragmentLengthMs();
            StreamController.Config config = new StreamController.Config(previewConfig.context, previewConfig);
            config.recordingStatusListener = new RecordingStopHandler(this);
            config.configBuilder = builder;
            config.callbacks = callbacks;
            config.videoFrameRate = 30;
            config.recordAudio = Preferences.isRecordAudio();
            config.audioSampleRate = 44100;
            config.audioBitrate = 96000;
            config.videoBitrate = Preferences.getRecordBitrate();
            config.maxVideoDuration = Preferences.isFragmentRecording() ?
                    fragmentLength : videoMaxLength;
            config.encoder = 3;
            config.audioChannels = 1;
            // A missing context or preview fails here, before any camera resources are opened.
            if (config.context == null) {
                throw new IllegalArgumentException("context cannot be null");
            }
            // With no preview given, a TexturePreview is built from previewConfig, which needs
            // that config to exist.
            if (config.preview == null) {
                PreviewConfig configuredPreview = config.previewConfig;
                if (configuredPreview != null) {
                    config.preview = new TexturePreview(configuredPreview);
                }
            }
            PreviewSurface preview = config.preview;
            if (preview == null) {
                throw new IllegalArgumentException("TextureView or SurfaceView cannot be null");
            }
            ((TexturePreview) preview).configBuilder = config.configBuilder;
            // The controller receives a clone, so later changes to this config do not reach it.
            controller = new StreamController(config.clone(), null);
            // The controller and preview holder share one debug flag taken from App.initialized.
            boolean debug = controller.debug = App.initialized;
            if (controller.previewHolder != null) {
                controller.previewHolder.debug = debug;
            }
            previewSurface = controller.config.preview;
            controller.start(surface);

            // The recorder reports state changes to the frame listener's record button, so
            // frameListener must be a FrameProcessor by then.
            control = new VideoRecorderWrapper(controller,
                    (recording, restart) -> ((FrameProcessor) frameListener).updateRecordButton(recording, restart));
        }
        else {
            // Passing a null surface also releases the preview renderer, so the next surface gets
            // a new one.
            if (controller.previewHolder != null) {
                controller.previewHolder.surfaceTexture = surface;
                if (surface == null && controller.previewHolder.renderer != null) {
                    controller.previewHolder.renderer.release();
                    controller.previewHolder.renderer = null;
                }
            }
        }
    }

    /**
     * Allocates the conversion buffers, bitmaps and paints for the current frame size
     * and starts the frame worker thread.
     */
    public void initPipeline() {
        // Orientations 0 and 1 are landscape, giving a 1280x720 target; 2 and 3 give 720x1280.
        boolean landscapeNatural = Preferences.getOrientation() < 2;

        int height = landscapeNatural ? 720 : 1280;
        int width = landscapeNatural ? 1280 : 720;

        rgbMat = new Mat(AppUtils.previewWidth, AppUtils.frameHeight, CvType.CV_8UC4);

        int degrees = Preferences.getOrientation() == 1 ? 180 : 0;

        // Scaling is used when either side exceeds 1300; e.g. a 1920x1080 frame maps into
        // 1280x720, while smaller frames are only rotated and keep their size.
        boolean scale = AppUtils.frameHeight > 1300 || AppUtils.previewWidth > 1300;
        if (scale || Preferences.getOrientation() > 0) {
            matrix = AppUtils.createTransformMatrix(
                    AppUtils.frameHeight, AppUtils.previewWidth, width, height, degrees, false, scale);

            overlayBitmap = scale ?
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) :
                    Bitmap.createBitmap(AppUtils.frameHeight, AppUtils.previewWidth, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(overlayBitmap);
        }

        if (AppUtils.frameHeight > 640) {
            // Keeps the aspect ratio at 640 wide: frameHeight 1280 and previewWidth 720 give 720 /
            // 2.0 = 360, a 640x360 bitmap.
            int scaledHeight = (int) (AppUtils.previewWidth / (AppUtils.frameHeight / 640.0));
            previewBitmap = Bitmap.createBitmap(640, scaledHeight, Bitmap.Config.ARGB_8888);
            new Canvas(previewBitmap);
            AppUtils.createTransformMatrix(
                    AppUtils.frameHeight, AppUtils.previewWidth, 640, scaledHeight, degrees, false, true);
        }

        // NV21 to RGBA conversion.
        renderScript = RenderScript.create(context);
        yuv = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        // NV21 holds 1.5 bytes per pixel, so a 1280x720 frame needs 1,382,400 bytes.
        int yuvSize = AppUtils.frameHeight * AppUtils.previewWidth * 3 / 2;
        in = Allocation.createSized(renderScript, Element.U8(renderScript), yuvSize);
        // In landscape the bitmap is frameHeight wide and previewWidth tall; in portrait the sides
        // swap.
        frameBitmap = Bitmap.createBitmap(
                landscapeNatural ? AppUtils.frameHeight : AppUtils.previewWidth,
                landscapeNatural ? AppUtils.previewWidth : AppUtils.frameHeight,
                Bitmap.Config.ARGB_8888);
        out = Allocation.createFromBitmap(renderScript, frameBitmap);
        yuv.setInput(in);

        // Each sign is scaled to a square one fifth of previewWidth, e.g. 144x144 for 720.
        if (Preferences.isARrSign() && Preferences.isRecordAugmentedReality()) {
            for (int signId : new int[]{R.drawable.ic_sign_5_19_2,
                    R.drawable.ic_sign_2_1,
                    R.drawable.ic_sign_2_4,
                    R.drawable.ic_sign_2_5,
                    R.drawable.ic_sign_2_2, R.drawable.s5,
                    R.drawable.s10, R.drawable.s20,
                    R.drawable.s30, R.drawable.s40,
                    R.drawable.s50, R.drawable.s60,
                    R.drawable.s70, R.drawable.s80,
                    R.drawable.s90, R.drawable.s100,
                    R.drawable.s110, R.drawable.s120,
                    R.drawable.s130, R.drawable.s140}) {
                int signSize = (int) (AppUtils.previewWidth * 0.2);
                Bitmap signBitmap = AppUtils.scaleBitmap(AppUtils.loadBitmapResource(signId), signSize, signSize);
                signBitmaps.put(signId, signBitmap);
            }
        }

        // Text sizes are proportional to the frame size.
        // For previewWidth 720: textSize 28, labelTextSize 21 and textPadding 14. That gives
        // bottomMargin 56 and speedTextY 42.
        textSize = (int) (0.04 * AppUtils.previewWidth);
        labelTextSize = (int) (0.03 * AppUtils.previewWidth);
        textPadding = (int) (AppUtils.previewWidth * 0.02);

        // Both values derive from textSize, so they scale along with the frame.
        bottomMargin = textSize * 2;
        speedTextY = textSize + textPadding;

        // Example for previewWidth 720: markerMargin 7 and signWidth 144 + 7 = 151, the slot used
        // by drawOverlay.
        if (Preferences.isARrSign() && Preferences.isRecordAugmentedReality()) {
            markerMargin = (int) (AppUtils.previewWidth * 0.01);
            signWidth = signBitmaps.get(R.drawable.ic_sign_5_19_2).getWidth() + markerMargin;
        }
        else {
            // With sign markers off no slot is reserved, and markerMargin falls back to the text
            // padding.
            signWidth = 0;
            markerMargin = textPadding;
        }

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setTextSize(textSize);
        // Outline width follows the display width via AppUtils.mapRange and is truncated to int.
        strokePaint.setStrokeWidth((int) AppUtils.mapRange(360.0, AppUtils.displayWidth, 1080.0, 1.0, 2.0));
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);

        boxPaint = new Paint();
        boxPaint.setStrokeWidth((int) AppUtils.mapRange(360.0, AppUtils.displayWidth, 1080.0, 1.0, 4.0));
        boxPaint.setStyle(Paint.Style.STROKE);

        // Single-channel Mats of previewWidth * 1.5 rows by frameHeight columns hold one NV21
        // frame each, e.g. 1080 x 1280 for a 1280x720 frame.
        yuvMats = new Mat[] {
                new Mat(AppUtils.previewWidth / 2 + AppUtils.previewWidth, AppUtils.frameHeight, CvType.CV_8UC1),
                new Mat(AppUtils.previewWidth / 2 + AppUtils.previewWidth, AppUtils.frameHeight, CvType.CV_8UC1)
        };
        frameBuffers = new FrameBuffer[2];
        frameBuffers[0] = new FrameBuffer();
        frameBuffers[1] = new FrameBuffer();

        // Read once here, so changing the preference takes effect only when the pipeline is set up
        // again.
        useRecorder = Preferences.isRecordIfMoving();
        if (useRecorder) {
            detector = new MotionDetector(new ServiceCallback(this));
        }

        // Posts the notification for the current state, which also starts detection if recording
        // is already under way.
        updateNotification(isRecording(), isStreamPaused());

        // Both flags are reset before the thread starts, so a stop left over from an earlier
        // shutdown cannot end the new worker at once.
        frameFlag = false;
        stopRequested = false;
        frameWorkerThread = new Thread(new FrameWorker());
        frameWorkerThread.start();
    }

    /**
     * From Lollipop the resource id is set directly; earlier versions get the drawable rasterised
     * at its intrinsic size and set as a bitmap.
     */
    public final void setButtonIcon(int drawableReference) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationView.setImageViewResource(R.id.button, drawableReference);
        }
        else {
            Drawable imageDrawable = AppCompatResources.getDrawable(context, drawableReference);
            Bitmap bitmap = Bitmap.createBitmap(
                    imageDrawable.getIntrinsicWidth(),
                    imageDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            imageDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            imageDrawable.draw(canvas);
            notificationView.setImageViewBitmap(R.id.button, bitmap);
        }
    }

    /**
     * Removing before posting keeps repeated calls from stacking pending runs of clockUpdater.
     */
    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
        AppUtils.removeMainThreadCallback(clockUpdater);
        AppUtils.postOnMainThread(clockUpdater);
    }

    /**
     * Stores the caller's list itself, so later changes to that list appear in the next overlay.
     */
    public void setPointMarkers(List<double[]> pointMarkers) {
        this.pointMarkers = pointMarkers;
    }

    public void setLeftSignId(int id) {
        leftSignId = id;
    }

    /**
     * Logging the first four points throws IndexOutOfBoundsException if fewer are given, which
     * matches drawOverlay's need for four.
     */
    public void setSafeZonePoints(List<Point> points) {
        Log.i("AppService", "setSafeZonePoints "
                + points.get(0)
                + " " + points.get(1)
                + " " + points.get(2)
                + " " + points.get(3));
        this.safeZonePoints = points;
    }

    public void setStreamMuted(boolean isActive) {
        if (controller != null) {
            controller.setMuted(isActive);
        }
    }

    public void setRightSignId(int id) {
        rightSignId = id;
    }

    /**
     * Copies the elements into detections, so the caller may reuse its list; an empty input just
     * leaves detections cleared.
     */
    public synchronized void setDetections(List<VehicleRect> rects) {
        synchronized (detections) {
            detections.clear();
            if (rects.size() == 0) return;

            detections.addAll(rects);
        }
    }

    public void setPreviewActive(boolean active) {
        previewActive = active;
    }

    /**
     * Does nothing before startStream has created control.
     */
    public void restartRecording() {
        if (control != null) control.prepareRecording();
    }

    public void setCenterSignId(int id) {
        centerSignId = id;
    }

    /** Location in degrees. */
    public double latitude = 0.0;

    /** Location in degrees. */
    public double longitude = 0.0;

    /**
     * Unit printed after the speed; onCreate switches it to mph when Preferences.isMphUnits is
     * set.
     */
    public String speedUnit = "km/h";
}
