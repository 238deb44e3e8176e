/*
 * Feeds fixed model outputs to the detector from TFLiteObjectDetection.create. It checks which
 * detections recognizeImage keeps for a blank 300x300 bitmap, comparing each kept one by class id,
 * confidence and box width.
 */
package com.lorsabex.ugvassistant.detectmodules.obstacledetection;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import app.vision.Detections.Detection;

import com.lorsabex.ugvassistant.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TFLiteObjectDetectionTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    private static List<String> kept(TFLiteObjectDetection detector) {
        // Each kept detection becomes "classId confidence width", with the width rounded to whole
        // pixels, so both order and values are compared as one list of strings.
        List<String> kept = new ArrayList<>();
        for (Detection detection : detector.recognizeImage(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))) {
            kept.add(detection.classId + " " + detection.confidence + " " + Math.round(detection.box.width()));
        }
        return kept;
    }

    @Test
    public void keepsDetectionsOfItsTypesAboveTheirScoresAndSizes() throws Exception {
        TFLiteObjectDetection detector = TFLiteObjectDetection.create(Host.app().getAssets());
        float[] box = {0.1f, 0.1f, 0.3f, 0.3f};
        float[] wide = {0.1f, 0f, 0.3f, 0.9f};
        float[] tiny = {0.1f, 0.1f, 0.11f, 0.11f};
        float[] thin = {0.1f, 0.1f, 0.3f, 0.11f};
        // Traced against the expected list: ids come out one higher (0 gives 1, 6 gives 7, 2 gives
        // 3). Of each close pair of scores the lower (0.55, 0.67, 0.51) is dropped, and id 8 is
        // dropped even at 0.9. The 3x3-pixel tiny box is dropped, while thin, 60 tall but 3 wide,
        // is kept. The 270-wide box at 0.68 is dropped.
        Host.modelOutputs(new float[]{0, 0, 6, 6, 2, 2, 8, 2, 2, 2},
                new float[]{0.56f, 0.55f, 0.68f, 0.67f, 0.52f, 0.51f, 0.9f, 0.9f, 0.9f, 0.68f},
                new float[][]{box, box, box, box, box, box, box, tiny, thin, wide});
        List<String> expected = new ArrayList<>();
        expected.add("1 0.56 60");
        expected.add("7 0.68 60");
        expected.add("3 0.52 60");
        expected.add("3 0.9 3");
        assertEquals(expected, kept(detector));

        // The wide box, dropped at 0.68 above, is kept at 0.69, and model id -1 is dropped even at
        // 0.9; the eight zero scores give nothing.
        Host.modelOutputs(new float[]{2, -1, 2, 2, 2, 2, 2, 2, 2, 2},
                new float[]{0.69f, 0.9f, 0, 0, 0, 0, 0, 0, 0, 0},
                new float[][]{wide, box, box, box, box, box, box, box, box, box});
        assertEquals(List.of("3 0.69 270"), kept(detector));
    }
}
