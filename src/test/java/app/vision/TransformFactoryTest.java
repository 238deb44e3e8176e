/*
 * Checks createTransform by mapping points through the matrix it returns, with the arguments
 * source width, source height, view width, view height, rotation and crop. With cropping on,
 * 640x480 into 300x300 scales both axes by the larger factor, max(300/640, 300/480) = 0.625, so
 * the corner 640,480 maps to 400,300. A 90 degree turn of 640x480 into 480x640 maps the source
 * centre to the view centre and the top-left corner to 480,0.
 */
package app.vision;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransformFactoryTest {

    private static float[] map(Matrix matrix, float x, float y) {
        // mapPoints transforms the array in place, so the same array is returned holding the
        // mapped point.
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    @Test
    public void cropToFillScalesBothAxesByTheLargerFactor() {
        Matrix matrix = TransformFactory.createTransform(640, 480, 300, 300, 0, true);
        float[] corner = map(matrix, 640, 480);
        assertEquals(400f, corner[0], 0.01f);
        assertEquals(300f, corner[1], 0.01f);
    }

    @Test
    public void quarterTurnSwapsTheAxesAndCentresTheFrame() {
        Matrix matrix = TransformFactory.createTransform(640, 480, 480, 640, 90, false);
        float[] centre = map(matrix, 320, 240);
        assertEquals(240f, centre[0], 0.01f);
        assertEquals(320f, centre[1], 0.01f);
        float[] topLeft = map(matrix, 0, 0);
        assertEquals(480f, topLeft[0], 0.01f);
        assertEquals(0f, topLeft[1], 0.01f);
    }
}
