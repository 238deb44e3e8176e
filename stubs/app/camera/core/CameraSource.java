/*
 * Stand-in for the camera recording library's camera source (the library is not served and can't
 * be identified): the device side of the stand-in. It opens android.hardware.Camera (on the host,
 * Robolectric's ShadowCamera), sets the preview size its Callback picks, the frame rate range, the
 * focus mode and the display rotation, and passes each preview frame (NV21, width * height * 3 / 2
 * bytes) to the Camera.PreviewCallback it was given.
 *
 * The host has no image sensor, so frames are made from a picture: what the camera "sees", in the
 * camera's own (landscape) orientation, scaled to the frame size. A host (a launcher or a test)
 * sets it with setPicture (null, the default, gives a plain gray frame) and then either calls
 * deliverFrame(), which makes every open camera deliver one frame now on the calling thread, or
 * setFrameLoop(true), which makes every open camera deliver frames by itself on its handler at its
 * frame rate (off by default); releaseAll() closes every camera left open. A test may also hand
 * a camera its own NV21 bytes through ShadowCamera.invokePreviewCallback. Where the platform
 * camera reports no view angles, the stand-in lens reports horizontalViewAngle and
 * verticalViewAngle.
 */
package app.camera.core;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;

import camera.config.CameraSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraSource {

    /** How the camera's user sizes it and receives its frames. */
    public interface Callback {
        /**
         * Picks the preview size, in the display's orientation, from the camera's sizes.
         * displayRotation is the default display's Surface.ROTATION_* value.
         */
        FrameSize selectPreviewSize(List<Camera.Size> sizes, int displayRotation);

        /** Called once the preview size is known (also when no camera could be opened). */
        void setupOverlays();

        /** One preview frame: NV21, width * height * 3 / 2 bytes. */
        void onFrameAvailable(byte[] frame);
    }

    /** View angles, in degrees, of the stand-in lens. */
    public static volatile float horizontalViewAngle = 60f;
    public static volatile float verticalViewAngle = 45f;

    private static final List<CameraSource> opened = new CopyOnWriteArrayList<>();
    private static volatile Bitmap picture;
    private static volatile boolean frameLoop;

    public final Camera camera;
    /** The preview size the callback picked, in the display's orientation. */
    public final FrameSize size;
    /** Size of the camera's frames, in the camera's orientation. */
    public final int frameWidth;
    public final int frameHeight;

    private final Camera.PreviewCallback frames;
    private final Handler handler;
    private final long frameInterval;
    private final Runnable loop = this::loop;

    /** Sets what every camera sees from now on; null gives a plain gray frame. */
    public static void setPicture(Bitmap seen) {
        picture = seen;
    }

    /** Makes every open camera deliver one frame now; returns how many did. */
    public static int deliverFrame() {
        for (CameraSource source : opened) source.deliver();
        return opened.size();
    }

    /** Starts or stops the cameras delivering frames by themselves at their frame rate. */
    public static void setFrameLoop(boolean on) {
        frameLoop = on;
        if (on) {
            for (CameraSource source : opened) {
                source.handler.removeCallbacks(source.loop);
                source.handler.post(source.loop);
            }
        }
    }

    /** Releases every open camera, as a host's teardown; their streams get no more frames. */
    public static void releaseAll() {
        for (CameraSource source : opened) source.release();
    }

    /** Opens the camera with settings and starts its preview; frames go to frames on handler. */
    public CameraSource(CameraSettings.ConfigBuilder settings, int displayRotation,
                        Camera.PreviewCallback frames, Handler handler) {
        this.frames = frames;
        this.handler = handler;
        camera = Camera.open();
        if (camera == null) throw new RuntimeException("No camera");
        Camera.Parameters parameters = camera.getParameters();
        size = settings.customConfigurer.selectPreviewSize(parameters.getSupportedPreviewSizes(), displayRotation);
        // A size picked for a turned display is the camera's size with its sides swapped.
        boolean turned = settings.rotation % 180 != 0;
        frameWidth = turned ? size.height : size.width;
        frameHeight = turned ? size.width : size.height;
        parameters.setPreviewSize(frameWidth, frameHeight);
        if (settings.focusMode != null && parameters.getSupportedFocusModes().contains(settings.focusMode)) {
            parameters.setFocusMode(settings.focusMode);
        }
        if (settings.timeRange != null) {
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                if (range[0] <= settings.timeRange.min && range[1] >= settings.timeRange.max) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                    break;
                }
            }
        }
        if (parameters.get("horizontal-view-angle") == null) {
            parameters.set("horizontal-view-angle", Float.toString(horizontalViewAngle));
            parameters.set("vertical-view-angle", Float.toString(verticalViewAngle));
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(settings.rotation);
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        frameInterval = 1000L * 1000L / Math.max(fps[1], 1000);
        camera.setPreviewCallback(frames);
        camera.startPreview();
        opened.add(this);
        if (frameLoop) handler.post(loop);
    }

    /** Horizontal and vertical view angles of the camera, in degrees. */
    public double[] getViewAngles() {
        Camera.Parameters parameters = camera.getParameters();
        return new double[]{parameters.getHorizontalViewAngle(), parameters.getVerticalViewAngle()};
    }

    public void release() {
        opened.remove(this);
        handler.removeCallbacks(loop);
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
    }

    private void loop() {
        if (!frameLoop || !opened.contains(this)) return;
        deliver();
        handler.postDelayed(loop, frameInterval);
    }

    private void deliver() {
        frames.onPreviewFrame(frame(frameWidth, frameHeight), camera);
    }

    /** The picture, scaled to width x height, as an NV21 frame. */
    private static byte[] frame(int width, int height) {
        int[] argb = new int[width * height];
        Bitmap seen = picture;
        if (seen == null) {
            Arrays.fill(argb, 0xFF808080);
        } else {
            int pw = seen.getWidth();
            int ph = seen.getHeight();
            int[] pixels = new int[pw * ph];
            seen.getPixels(pixels, 0, pw, 0, 0, pw, ph);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    argb[y * width + x] = pixels[(int) ((long) y * ph / height) * pw + (int) ((long) x * pw / width)];
                }
            }
        }
        return Nv21.fromArgb(argb, width, height);
    }
}
