/*
 * Stand-in for the camera recording library's stream controller, which is also its recorder (the
 * library is not served and can't be identified): a plain stand-in of a camera stream and an
 * encoder.
 *
 * start(surface) opens the camera through CameraSource (the size comes from the configurer's
 * selectPreviewSize), sizes the overlay painters of config.callbacks, calls the configurer's
 * setupOverlays() and then hands every preview frame to the configurer's onFrameAvailable.
 *
 * setOutputFile(file) starts a recording into file: each frame that arrives while recording and not
 * paused is turned to the display's orientation (configBuilder.rotation), gets every overlay
 * painter's picture at its viewport, is scaled to encoder.recordSize and is appended to the file as
 * a JPEG image (a motion JPEG stream; no audio is captured). On the handler the listener
 * (config.recordingStatusListener) then hears onReady(). stop(cause) closes the file and the
 * listener hears onRecordingStopped(cause) on the handler. Once maxVideoDuration of recording
 * (paused time left out) has passed, the listener hears onMaxDuration() on the handler and ends
 * the recording with stop(cause).
 *
 * Pausing is done by the recorder's user: it sets paused and encoder.paused and keeps the moment
 * in pauseTime (for itself; not read here); frames are not written while encoder.paused. It calls
 * resume() and then clears both flags. The stand-in notes on the uptime clock, the one its length
 * check runs on, when it sees paused set and cleared (at each frame, at the length check and at
 * resume()), and leaves those pauses out of the recording's length.
 */
package camera.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import app.camera.core.CameraSource;
import app.camera.core.FrameSize;
import app.camera.core.Nv21;
import app.camera.overlay.OverlayPainter;
import app.camera.record.RecordListener;
import camera.callback.CallbackList;
import camera.config.CameraSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StreamController {
    private static final String TAG = "StreamController";

    /** What a stream records and shows; the stream keeps its own clone. */
    public static class Config implements Cloneable {
        public Context context;
        public PreviewConfig previewConfig;
        public PreviewSurface preview;
        public RecordListener recordingStatusListener;
        public CameraSettings.ConfigBuilder configBuilder;
        public CallbackList callbacks;
        /** Frames per second asked of the encoder. */
        public int videoFrameRate;
        /** Kept for the audio track, which the stand-in does not capture. */
        public boolean recordAudio;
        public int audioSampleRate;
        public int audioBitrate;
        public int audioChannels;
        public int videoBitrate;
        /** The listener hears onMaxDuration() after this many milliseconds; 0 means no limit. */
        public long maxVideoDuration;
        /** Video encoder kind; the stand-in always writes JPEG images. */
        public int encoder;

        public Config(Context context, PreviewConfig previewConfig) {
            this.context = context;
            this.previewConfig = previewConfig;
        }

        @Override
        public Config clone() {
            try {
                return (Config) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Shows the camera preview on a SurfaceTexture. */
    public static class Renderer {
        private final Camera camera;

        public Renderer(Camera camera, SurfaceTexture surfaceTexture) {
            this.camera = camera;
            setTexture(surfaceTexture);
        }

        public void release() {
            setTexture(null);
        }

        private void setTexture(SurfaceTexture surfaceTexture) {
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                Log.e(TAG, "Preview texture", e);
            }
        }
    }

    /**
     * Where the preview is shown. A renderer is made for surfaceTexture at the next frame when
     * there is none.
     */
    public static class PreviewHolder {
        public boolean debug;
        public SurfaceTexture surfaceTexture;
        public Renderer renderer;
    }

    /** Writes recorded frames into the output file. */
    public static class Encoder {
        /** Size of the recorded frames; null keeps the preview size. */
        public FrameSize recordSize;
        /** No frames are written while set. */
        public volatile boolean paused;
        private OutputStream out;

        synchronized void open(File file) throws IOException {
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        synchronized void write(Bitmap frame) throws IOException {
            if (out == null) return;
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        }

        synchronized void close() {
            if (out == null) return;
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing the recording", e);
            }
            out = null;
        }
    }

    public final Config config;
    public final Handler handler;
    public boolean debug;
    public final PreviewHolder previewHolder = new PreviewHolder();
    public final Encoder encoder = new Encoder();

    /** A recording is running (also while it is paused). */
    public volatile boolean recording;
    /** The running recording is paused. */
    public volatile boolean paused;
    /** The user asks for a new recording right after this one stops; cleared when one starts. */
    public volatile boolean restartPending;
    /** The stream has been released. */
    public volatile boolean released;
    /** A stop is under way: set by stop(), cleared as the listener hears onRecordingStopped. */
    public volatile boolean stopping;
    /** The running recording has started writing and the listener has heard onReady(). */
    public volatile boolean ready;
    /** System.currentTimeMillis() when the recording was paused; kept by the user. */
    public volatile long pauseTime;

    private CameraSettings.ConfigBuilder settings;
    private CameraSource camera;
    private long startTime;
    private long pausedTime;
    /** SystemClock.uptimeMillis() when the running pause was seen; -1 when none is. */
    private long pauseStart = -1;
    private final Runnable started = this::started;
    private final Runnable lengthCheck = this::checkLength;

    /** handler: where the listener is called; null is the main thread. */
    public StreamController(Config config, Handler handler) {
        this.config = config;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /** Opens the camera and starts the preview on surface. */
    public void start(SurfaceTexture surface) {
        previewHolder.surfaceTexture = surface;
        TexturePreview preview = (TexturePreview) config.preview;
        settings = preview.configBuilder;
        if (released) return;
        if (settings.enabled) {
            int displayRotation = ((DisplayManager) config.context.getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY).getRotation();
            try {
                camera = new CameraSource(settings, displayRotation, this::onPreviewFrame);
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera failed to open", e);
            }
        }
        preview.camera = camera;
        if (camera != null) {
            for (OverlayPainter painter : config.callbacks.list) painter.updateBuffers(camera.size);
        }
        settings.customConfigurer.setupOverlays();
    }

    /** Stops a running recording (cause 3), closes the camera and ends the stream. */
    public void release() {
        stop(3);
        released = true;
        if (previewHolder.renderer != null) {
            previewHolder.renderer.release();
            previewHolder.renderer = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
            ((TexturePreview) config.preview).camera = null;
        }
    }

    /** No audio is captured, so there is nothing to mute. */
    public void setMuted(boolean muted) {
    }

    /** Starts recording into file. */
    public void setOutputFile(File file) {
        if (released || recording) return;
        try {
            encoder.open(file);
        } catch (IOException e) {
            Log.e(TAG, "Cannot record into " + file, e);
            return;
        }
        paused = false;
        encoder.paused = false;
        ready = false;
        startTime = SystemClock.uptimeMillis();
        pausedTime = 0;
        pauseStart = -1;
        recording = true;
        handler.post(started);
    }

    /** Ends the running pause: it is counted out of the recording's length. */
    public synchronized void resume() {
        if (pauseStart >= 0) pausedTime += SystemClock.uptimeMillis() - pauseStart;
        pauseStart = -1;
    }

    /** Notes a pause's start or end when paused has changed since it was last looked at. */
    private synchronized void notePause() {
        if (paused && pauseStart < 0) pauseStart = SystemClock.uptimeMillis();
        else if (!paused && pauseStart >= 0) resume();
    }

    /** Ends the running recording; the listener hears onRecordingStopped(cause). */
    public void stop(final int cause) {
        if (!recording) return;
        stopping = true;
        handler.removeCallbacks(started);
        handler.removeCallbacks(lengthCheck);
        encoder.close();
        recording = false;
        paused = false;
        encoder.paused = false;
        ready = false;
        if (debug) Log.d(TAG, "Recording stopped, cause " + cause);
        final RecordListener listener = config.recordingStatusListener;
        handler.post(() -> {
            stopping = false;
            listener.onRecordingStopped(cause);
        });
    }

    private void started() {
        ready = true;
        restartPending = false;
        if (config.maxVideoDuration > 0) handler.postDelayed(lengthCheck, config.maxVideoDuration);
        config.recordingStatusListener.onReady();
    }

    private void checkLength() {
        if (!recording) return;
        long length = length();
        if (length >= config.maxVideoDuration) config.recordingStatusListener.onMaxDuration();
        else handler.postDelayed(lengthCheck, config.maxVideoDuration - length);
    }

    /** How long the running recording has been recording, its pauses left out. */
    private synchronized long length() {
        notePause();
        long now = SystemClock.uptimeMillis();
        return now - startTime - pausedTime - (pauseStart >= 0 ? now - pauseStart : 0);
    }

    private void onPreviewFrame(byte[] frame, Camera device) {
        if (previewHolder.renderer == null && previewHolder.surfaceTexture != null) {
            previewHolder.renderer = new Renderer(device, previewHolder.surfaceTexture);
        }
        if (previewHolder.debug) Log.d(TAG, "Frame of " + frame.length + " bytes");
        settings.customConfigurer.onFrameAvailable(frame);
        if (recording) notePause();
        CameraSource source = camera;
        if (recording && !encoder.paused && source != null) {
            try {
                record(frame, source);
            } catch (IOException e) {
                Log.e(TAG, "Writing a frame", e);
            }
        }
    }

    /** Turns, overlays, scales and writes one frame. */
    private void record(byte[] frame, CameraSource source) throws IOException {
        int width = source.frameWidth;
        int height = source.frameHeight;
        int[] pixels = Nv21.toArgb(frame, width, height);
        for (int turns = (settings.rotation / 90) & 3; turns > 0; turns--) {
            int[] turned = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // A quarter turn clockwise: row y becomes column height - 1 - y.
                    turned[x * height + height - 1 - y] = pixels[y * width + x];
                }
            }
            pixels = turned;
            int w = width;
            width = height;
            height = w;
        }
        for (OverlayPainter painter : config.callbacks.list) {
            painter.paint();
            if (painter.bitmap != null && painter.viewport != null) {
                blend(pixels, width, height, painter.bitmap, painter.viewport);
            }
        }
        Bitmap picture = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        FrameSize size = encoder.recordSize;
        if (size != null && (size.width != width || size.height != height)) {
            picture = Bitmap.createScaledBitmap(picture, size.width, size.height, false);
        }
        encoder.write(picture);
    }

    /** Draws overlay over the frame at viewport (origin at the bottom left), by its alpha. */
    private static void blend(int[] pixels, int width, int height, Bitmap overlay,
                              OverlayPainter.Viewport viewport) {
        int top = height - viewport.y - viewport.height;
        int rows = Math.min(viewport.height, overlay.getHeight());
        int columns = Math.min(viewport.width, overlay.getWidth());
        int[] overPixels = new int[overlay.getWidth() * overlay.getHeight()];
        overlay.getPixels(overPixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
        for (int ty = 0; ty < rows; ty++) {
            int y = top + ty;
            if (y < 0 || y >= height) continue;
            for (int tx = 0; tx < columns; tx++) {
                int x = viewport.x + tx;
                if (x < 0 || x >= width) continue;
                int over = overPixels[ty * overlay.getWidth() + tx];
                int alpha = over >>> 24;
                if (alpha == 0) continue;
                int under = pixels[y * width + x];
                int mixed = 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    int channel = (((over >> shift) & 0xFF) * alpha + ((under >> shift) & 0xFF) * (255 - alpha)) / 255;
                    mixed |= channel << shift;
                }
                pixels[y * width + x] = mixed;
            }
        }
    }
}
