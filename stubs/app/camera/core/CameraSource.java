/*
 * Stand-in for the camera recording library's camera source (the library is not served and can't
 * be identified): the device side of the stand-in. It opens android.hardware.Camera (on the host,
 * Robolectric's ShadowCamera), sets the preview size its Callback picks, the frame rate range, the
 * focus mode and the display rotation, and passes each preview frame (NV21, width * height * 3 / 2
 * bytes) to the Camera.PreviewCallback it was given.
 *
 * The host has no image sensor, so frames are made from a picture: what the camera "sees", in the
 * camera's own (landscape) orientation, scaled to the frame size. A host (a launcher or a test)
 * sets it with setPicture (null, the default, gives a plain gray frame; a picture changed after
 * setPicture is seen only once it is set again) and then calls deliverFrame(), which makes every
 * open camera deliver one frame now on the calling thread; releaseAll() closes every camera left
 * open. A test may also hand a camera its own NV21 bytes through ShadowCamera.invokePreviewCallback.
 * Where the platform camera reports no view angles, the stand-in lens reports 60 by 45 degrees.
 */
package app.camera.core;

import android.graphics.Bitmap;
import android.hardware.Camera;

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
    private static final float HORIZONTAL_VIEW_ANGLE = 60f;
    private static final float VERTICAL_VIEW_ANGLE = 45f;

    private static final List<CameraSource> opened = new CopyOnWriteArrayList<>();
    private static Bitmap picture;
    /** The last frame made from picture, and its size; null until one is made. */
    private static byte[] pictureFrame;
    private static int pictureFrameWidth;
    private static int pictureFrameHeight;

    public final Camera camera;
    /** The preview size the callback picked, in the display's orientation. */
    public final FrameSize size;
    /** Size of the camera's frames, in the camera's orientation. */
    public final int frameWidth;
    public final int frameHeight;

    private final Camera.PreviewCallback frames;

    /** Sets what every camera sees from now on; null gives a plain gray frame. */
    public static synchronized void setPicture(Bitmap seen) {
        picture = seen;
        pictureFrame = null;
    }

    /** Makes every open camera deliver one frame now. */
    public static void deliverFrame() {
        for (CameraSource source : opened) source.deliver();
    }

    /** Releases every open camera, as a host's teardown; their streams get no more frames. */
    public static void releaseAll() {
        for (CameraSource source : opened) source.release();
    }

    /** Opens the camera with settings and starts its preview; frames go to frames. */
    public CameraSource(CameraSettings.ConfigBuilder settings, int displayRotation,
                        Camera.PreviewCallback frames) {
        this.frames = frames;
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
            parameters.set("horizontal-view-angle", Float.toString(HORIZONTAL_VIEW_ANGLE));
            parameters.set("vertical-view-angle", Float.toString(VERTICAL_VIEW_ANGLE));
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(settings.rotation);
        camera.setPreviewCallback(frames);
        camera.startPreview();
        opened.add(this);
    }

    /** Horizontal and vertical view angles of the camera, in degrees. */
    public double[] getViewAngles() {
        Camera.Parameters parameters = camera.getParameters();
        return new double[]{parameters.getHorizontalViewAngle(), parameters.getVerticalViewAngle()};
    }

    public void release() {
        opened.remove(this);
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
    }

    private void deliver() {
        frames.onPreviewFrame(frame(frameWidth, frameHeight), camera);
    }

    /**
     * The picture, scaled to width x height, as an NV21 frame; made again only when the picture or
     * the size has changed. Receivers only read the bytes.
     */
    private static synchronized byte[] frame(int width, int height) {
        if (pictureFrame != null && pictureFrameWidth == width && pictureFrameHeight == height) {
            return pictureFrame;
        }
        int[] argb = new int[width * height];
        if (picture == null) {
            Arrays.fill(argb, 0xFF808080);
        } else {
            Bitmap scaled = Bitmap.createScaledBitmap(picture, width, height, false);
            scaled.getPixels(argb, 0, width, 0, 0, width, height);
            if (scaled != picture) scaled.recycle();
        }
        pictureFrame = Nv21.fromArgb(argb, width, height);
        pictureFrameWidth = width;
        pictureFrameHeight = height;
        return pictureFrame;
    }
}
