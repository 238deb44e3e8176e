/*
 * Posted 1200 ms after each lane display and run if no newer display removes it: clears stability
 * tracking, hides roadView and recentres target at (160, 90).
 */
package app.detect;

import android.view.View;

import org.opencv.core.Point;

public class ResetTask implements Runnable {

    public final LaneDetector detector;

    public ResetTask(LaneDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        detector.stable = false;
        detector.lastPositions.clear();
        detector.history.clear();
        detector.stableCount = 0;
        detector.roadView.setVisibility(View.INVISIBLE);
        detector.target = new Point(LaneDetector.FRAME_SIZE.width / 2.0, LaneDetector.FRAME_SIZE.height / 2.0);
    }
}
