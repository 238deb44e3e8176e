/*
 * Checks the obstacle pipeline from a made-up camera frame to the warning. The main screen starts
 * with augmented-reality recording on, and the camera is given a picture that is blue on the left
 * half and red on the right. The model's outputs are fixed through Host.modelOutputs. After the
 * distance control button is clicked, the test waits until the view holds two results. It then
 * checks the model's input bytes, draws the view once and reads the service's detections under
 * their lock.
 */
package com.lorsabex.ugvassistant.detectmodules.obstacledetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.camera.core.CameraSource;
import app.processing.MainScreen;
import app.vision.VehicleRect;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class ObstacleViewTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void aVehicleOnTheTrajectoryIsRedAndWarned() throws Exception {
        MainActivity activity = MainScreen.start("prefRecordAugmentedReality", true).get();
        // A frame blue on the left and red on the right, so that the model's input shows the whole.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 60, 220));
        Canvas right = new Canvas(picture);
        // clipRect limits drawColor to x 320..640, so only the right half turns red and the left
        // keeps the blue from eraseColor.
        right.clipRect(320, 0, 640, 480);
        right.drawColor(Color.rgb(220, 30, 30));
        CameraSource.setPicture(picture);
        // A car right ahead whose box reaches the frame's bottom, and one at the left edge.
        float[][] boxes = new float[10][4];
        // Boxes are top, left, bottom, right as fractions of the frame. The first spans 0.7 to 1
        // down and 0.4 to 0.6 across, centred and touching the bottom; the second spans 0.02 to
        // 0.15 across, at the left edge.
        boxes[0] = new float[]{0.7f, 0.4f, 1f, 0.6f};
        boxes[1] = new float[]{0.5f, 0.02f, 0.7f, 0.15f};
        // Only the first two of the ten slots score above zero (0.9 and 0.8, both class 2), and
        // results.size() must reach exactly 2, so the zero-scored slots must yield nothing.
        Host.modelOutputs(new float[]{2, 2, 0, 0, 0, 0, 0, 0, 0, 0},
                new float[]{0.9f, 0.8f, 0, 0, 0, 0, 0, 0, 0, 0}, boxes);
        activity.findViewById(R.id.distanceCtrlButton).performClick();
        ObstacleView view = activity.findViewById(R.id.obstacleView);
        assertTrue(MainScreen.runUntil(() -> view.results.size() == 2, 10_000));

        // The model reads the whole frame scaled to 300x300, as RGB bytes.
        ByteBuffer input = (ByteBuffer) activity.controller.obstacleProcessor.detector.interpreter.wrapper.inputTensors[0].data;
        // Byte 3 * (290 * 300 + 290) is the red value of the pixel at row 290, column 290 of the
        // 300x300 RGB input, in the red lower right. The next check reads the blue byte (+2) of
        // pixel (10, 10) on the blue left. Both being high shows the frame was scaled, not
        // cropped.
        assertTrue(MainScreen.runUntil(() -> (input.get(3 * (290 * 300 + 290)) & 0xff) > 150, 10_000));
        assertTrue((input.get(3 * (10 * 300 + 10) + 2) & 0xff) > 150);

        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        List<VehicleRect> detections;
        // The service's list is copied while holding its own lock, so the asserts never read it
        // while another thread changes it.
        synchronized (activity.controller.service.detections) {
            detections = new ArrayList<>(activity.controller.service.detections);
        }
        assertEquals(2, detections.size());
        // The centred box that reaches the bottom is active and the edge one is not; an active
        // detection must have started the beep player.
        assertTrue(detections.get(0).active);
        assertFalse(detections.get(1).active);
        assertTrue(activity.controller.beepPlayer.player.isPlaying());
    }
}
