/*
 * Tests lane detection in two ways. End to end, a drawn camera picture goes through MainActivity
 * until RoadView shows and warns. Directly, the tests set the detector's frame and call its
 * geometry helpers and detectLanes. The direct tests depend on static AppUtils sizes, so
 * detector() sets them first, and Host.reset runs after every test.
 */
package app.detect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import app.camera.core.CameraSource;
import app.processing.MainScreen;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;
import com.lorsabex.ugvassistant.views.RoadView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class LaneDetectorTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    /** A 640x480 road whose lanes start at x left and right on the bottom row and meet up high. */
    private static Bitmap road(int left, int right) {
        // Dark grey background with two white 14-pixel lines, each running from the bottom row up
        // to row 240, where they are 40 pixels apart.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(60, 60, 60));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(14);
        canvas.drawLine(left, 480, 300, 240, paint);
        canvas.drawLine(right, 480, 340, 240, paint);
        return frame;
    }

    @Test
    public void lanesAreShownAndWarnedUntilTheyGo() throws Exception {
        MainActivity activity = MainScreen.start().get();
        // Lanes closer together than the car is wide: its path meets them.
        CameraSource.setPicture(road(200, 440));
        activity.findViewById(R.id.lanesButton).performClick();
        RoadView roadView = activity.findViewById(R.id.roadView);
        assertTrue(MainScreen.runUntil(() -> roadView.getVisibility() == View.VISIBLE, 10_000));
        // The 12-pixel tolerance allows for where within the 14-pixel stroke the detector lands.
        assertEquals(200, roadView.mLeftStart.x, 12);
        assertEquals(440, roadView.mRightStart.x, 12);
        assertTrue(roadView.mWarning);
        // The warning has reached the controller's beep player, not only the view.
        assertTrue(activity.controller.beepPlayer.player.isPlaying());

        // With no picture the lanes are lost and the view hides again.
        CameraSource.setPicture(null);
        assertTrue(MainScreen.runUntil(() -> roadView.getVisibility() == View.INVISIBLE, 10_000));
    }

    @Test
    public void intersectionIsTheCrossingWithinBothSegments() {
        LaneDetector detector = detector();
        // y = x and y = 10 − x meet at (5, 5), inside both segments.
        Point crossing = detector.intersect(0, 0, 10, 10, 0, 10, 10, 0);
        assertEquals(new Point(5, 5), crossing);
        // parallel, second one vertical, crossing beyond the segments' x ranges
        assertEquals(new Point(0, 0), detector.intersect(0, 0, 10, 10, 0, 5, 10, 15));
        assertEquals(new Point(0, 0), detector.intersect(0, 0, 10, 10, 5, 0, 5, 10));
        // y = x and y = 18 − x would meet at (9, 9), past the first segment's x range of 0 to 2.
        assertEquals(new Point(0, 0), detector.intersect(0, 0, 2, 2, 8, 10, 10, 8));
    }

    @Test
    public void coefficientsGiveTheLanesXOnARow() {
        LaneDetector detector = detector();
        // The points are 50 apart in x and −90 in y, so the slope is −90 / 50 = −1.8; row 135 lies
        // halfway between them, at x 125.
        double[] slanted = detector.lineCoefficients(new Point(100, 180), new Point(150, 90));
        assertArrayEquals(new double[]{-1.8, -360}, slanted, 1e-9);
        assertEquals(new Point(125, 135), detector.xAtY(slanted, 135));
        // A vertical line gives a fixed first number and its x, and xAtY returns that x on any
        // row.
        double[] vertical = detector.lineCoefficients(new Point(7, 0), new Point(7, 50));
        assertArrayEquals(new double[]{99999, 7}, vertical, 0);
        assertEquals(new Point(7, 20), detector.xAtY(vertical, 20));
    }

    @Test
    public void aMovedLaneSetIsTakenOnlyOnceItRepeats() {
        LaneDetector detector = detector();
        detect(detector, 200, 440);
        assertStarts(detector, 200, 440);
        // A single differing set is held back and the old starts stay published; the same set
        // again replaces them.
        detect(detector, 100, 540);
        assertStarts(detector, 200, 440);
        detect(detector, 100, 540);
        assertStarts(detector, 100, 540);
    }

    @Test
    public void theTargetFollowsTheLanesCrossingAboveTheFrameCentre() {
        LaneDetector detector = detector();
        // These lanes meet near (160, 75) of the 320x180 frame, above its centre (160, 90).
        for (int i = 0; i < 3; i++) {
            // Three identical runs, more than the two a new set needs, so the target comes from
            // these lanes.
            detect(detector, 200, 440);
        }
        assertEquals(160, detector.target.x, 5);
        assertEquals(75, detector.target.y, 5);
    }

    private static LaneDetector detector() {
        // A road of 640 by 720 in a view whose RoadView the detector looks up.
        AppUtils.previewHeight = 640;
        AppUtils.viewHeight = 720;
        FrameLayout root = new FrameLayout(Host.app());
        RoadView roadView = new RoadView(Host.app());
        roadView.setId(R.id.roadView);
        root.addView(roadView);
        return new LaneDetector(root, 300, null);
    }

    private static void detect(LaneDetector detector, int left, int right) {
        // A 480-row, 640-column grey Mat with the same two lines as road(), at value 255 on 60.
        Mat gray = new Mat(480, 640, CvType.CV_8UC1, new Scalar(60));
        Imgproc.line(gray, new Point(left, 480), new Point(300, 240), new Scalar(255), 14);
        Imgproc.line(gray, new Point(right, 480), new Point(340, 240), new Scalar(255), 14);
        // Setting frame directly and calling detectLanes leaves the camera out.
        detector.frame = gray;
        detector.detectLanes();
    }

    /** The last published lane starts, in road coordinates (the frame's x here). */
    private static void assertStarts(LaneDetector detector, int left, int right) {
        assertEquals(2, detector.lastPositions.size());
        assertEquals(left, detector.lastPositions.get(0), 12);
        assertEquals(right, detector.lastPositions.get(1), 12);
        assertFalse(detector.stable);
    }
}
