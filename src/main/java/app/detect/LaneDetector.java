/*
 * Finds two lane lines in each camera frame and shows them in a RoadView on the main thread.
 * detectLanes shrinks frame to 320x180 and runs Canny and probabilistic Hough. It keeps slanted
 * segments and intersects them to estimate a convergence point, which target follows by bounded
 * steps. Segments passing near target are scaled to view space and split into one left and one
 * right line, shown only after a stability check across frames. ResetTask, posted 1200 ms after
 * each display and cancelled by the next, hides the view and resets the stable, lastPositions,
 * history, stableCount and target state that detectLanes also reads and writes.
 */
package app.detect;

import android.view.View;

import app.util.AppUtils;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.views.RoadView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LaneDetector {

    /**
     * The pixel thresholds in detectLanes, up to the view scaling, are in this 320x180 space,
     * whose centre is (160, 90).
     */
    public static final Size FRAME_SIZE = new Size(320.0, 180.0);
    public View rootView;
    public RoadView roadView;
    public final Mat gray = new Mat(180, 320, CvType.CV_8UC1);
    public final Mat edges = new Mat(180, 320, CvType.CV_8UC1);
    /**
     * View-space ends of the chosen lines, start being each line's lower end; null for a side that
     * had no candidate in the last frame with segments.
     */
    public Point leftStart, rightStart, leftEnd, rightEnd;
    public ArrayList<Point> lanePoints;
    /**
     * Smoothed convergence point in frame coordinates, starting at the centre; each call moves it
     * at most 14.4 px per axis.
     */
    public Point target = new Point(FRAME_SIZE.width / 2.0, FRAME_SIZE.height / 2.0);
    public double roadHeight;
    public double roadWidth;
    public Thread worker = null;
    public Mat frame = new Mat();
    /**
     * True at start, so the first frame with both lanes is shown at once; it is set false after
     * every such frame, so later frames must earn display again.
     */
    public boolean stable = true;
    public int stableCount = 0;
    /**
     * How far, in view pixels, a lane's start x may move and still count as the same lane.
     */
    public int tolerance;
    public Size scaleSize;
    /**
     * lastPositions holds the left and right start x of the last shown lanes; history holds
     * start-x pairs of frames that did not match them.
     */
    public List<Double> lastPositions = new ArrayList<>();
    public List<double[]> history = new ArrayList<>();
    public Runnable resetTask = new ResetTask(this);

    public LaneDetector(View aRootView, int carWidth, RoadView.RoadWarningListener listener) {
        rootView = aRootView;
        roadWidth = AppUtils.previewHeight;
        roadHeight = AppUtils.viewHeight;
        // 7% of roadWidth, truncated: a roadWidth of 720 gives (int)50.4 = 50.
        tolerance = (int)(roadWidth * 0.07);
        // Factors from frame to view coordinates: roadWidth 720 and roadHeight 1280 give 2.25 and
        // about 7.11.
        scaleSize = new Size(roadWidth / FRAME_SIZE.width, roadHeight / FRAME_SIZE.height);
        // roadView stays null until this posted block has run.
        AppUtils.postOnMainThread(() -> {
            roadView = rootView.findViewById(R.id.roadView);
            roadView.setCarWidthPx(carWidth);
            roadView.setDisplayParams(AppUtils.viewWidth, AppUtils.viewHeight, AppUtils.zoomMin, AppUtils.zoomMax);
            roadView.setRoadWarningListener(listener);
        });
    }

    /**
     * Intersects the infinite lines through the two point pairs, rounding both coordinates; y is
     * read off the second line, which is why that one must not be vertical. Only the x ranges of
     * the two pairs are checked. Example: (0,0)-(10,10) with (0,10)-(10,0) gives d = 200, cb =
     * -100, x = 1000/200 = 5, y = (-50 + 100)/10 = 5.
     */
    public final Point intersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        Point pt = new Point(0.0, 0.0);
        double deltaWx1 = x2 - x1;
        double deltaWx2 = x4 - x3;
        double deltaWy2 = y4 - y3;
        double deltay21 = y2 - y1;
        double d = deltay21 * deltaWx2 - deltaWy2 * deltaWx1;
        if ((d != 0.0) && (deltaWx2 != 0.0)) { // lines are not parallel and the second one is not vertical
            double cb = x3 * y4 - y3 * x4;
            double x = Math.round(((x1*y2 - y1*x2)*deltaWx2 - deltaWx1*cb)/d);
            double y = Math.round(((deltaWy2 * x) - cb)/deltaWx2);
            pt.x = x;
            pt.y = y;
            if ((((x1 <= x) && (x2 >= x)) || ((x2 <= x) && (x1 >= x))) &&
                (((x3 <= x) && (x4 >= x)) || ((x4 <= x) && (x3 >= x)))) {
                return pt;
            }
        }
        return new Point(0.0, 0.0);
    }

    /**
     * Returns {A, B} for the line y = A*x - B, which xAtY inverts as x = (y + B)/A; a vertical
     * pair gets the marker slope 99999 with its x in the second slot. Example: (10,180) to
     * (40,120) gives A = -2 and B = (-600 - 5400)/30 = -200. Pairs from detectLanes always have
     * |dy| > 30 and |dx| > 10, so neither the vertical branch nor a zero dy occurs there.
     */
    public final double[] lineCoefficients(Point start, Point end) {
        double xStart = start.x;
        double yStart = start.y;
        double xEnd = end.x;
        double yEnd = end.y;
        double[] coefficients = new double[2];
        if (xStart == xEnd) {
            coefficients[0] = 99999;
            coefficients[1] = xStart;
            return coefficients;
        }
        double deltaWx = xEnd - xStart;
        double deltaWy = yEnd - yStart;
        double A = deltaWy / deltaWx;
        double B = (xStart * (deltaWy * deltaWx)) / deltaWx - ((deltaWy * deltaWx) * yStart) / deltaWy;
        B = B / deltaWx;
        //check whether there are undefined values
        if (!Double.isInfinite(A) || !Double.isNaN(A) || !Double.isInfinite(B) || !Double.isNaN(B)) {
            coefficients[0] = A;
            coefficients[1] = B;
        }
        return coefficients;
    }

    /**
     * With the line above, y = 180 gives (180 - 200)/-2 = 10 and y = 0 gives 100; x is rounded to
     * a whole number.
     */
    public final Point xAtY (double[] coefficients, int y) {

        Point point = new Point(0.0, 0.0);
        //check if line is vertical
        if (coefficients [0] == 99999) {
            point.x = (int)coefficients [1];
            point.y = y;
            return point;
        }
        point.x = (int)Math.round((y + coefficients [1]) / coefficients [0]); //Calculate x
        point.y = y;  //save y
        return point;
    }

    public void detectLanes() {
        Imgproc.resize(frame, gray, FRAME_SIZE);
        if (lanePoints == null) {
            lanePoints = new ArrayList<>();
        }
        else {
            lanePoints.clear();
        }
        Imgproc.Canny(gray, edges, 50.0, 150.0);
        ArrayList<Point> linePoints;
        if (edges.cols() == 0) {
            linePoints = null;
        }
        else {
            Mat linesP = new Mat(); // will hold the results of the detection
            // 1 px and 1 degree resolution, 49 votes, segments at least 36 px (20*1.8) long, gaps
            // up to 60 px joined.
            Imgproc.HoughLinesP(edges, linesP, 1, Math.PI / 180.0, 49, 20.0 * 1.8,
                    60.0); // runs the actual detection
            linePoints = new ArrayList<Point>();
            if (linesP.size().height != 0) {
                for (int x = 0; x < linesP.rows(); x++)
                {
                    double[] val = linesP.get(x, 0);
                    double x1 = val [0], y1 = val [1], x2 = val [2], y2 = val [3];
                    final Point pt1 = new Point(x1, y1);
                    final Point pt2 = new Point(x2, y2);
                    if ((Math.abs(y1- y2) > 30) && (Math.abs(x1 - x2) > 10)) {//if line is horizontal, we don't need it. Same if it's vertical
                        // Putting the lower end (larger y) first makes every pair run bottom to
                        // top, which the left/right split below relies on.
                        if (y1 >= y2) { //if y1 below y2
                            linePoints.add(pt1);
                            linePoints.add(pt2);
                        } else {
                            linePoints.add(pt2);
                            linePoints.add(pt1);
                        }
                    }
                }
            }
            linesP.release();
        }

        Point pt = null;

        if ((linePoints != null) && (linePoints.size() != 0)) {
            // A single segment skips intersection, and its upper end becomes the estimate.
            if (linePoints.size() == 2) {
                pt = linePoints.get(1);
            }
            else {
                //calculate xs for y = 180 and y = 0
                ArrayList<Point> lines = new ArrayList<>(linePoints);
                // Works on a copy, so linePoints keeps the raw segments for the target filter.
                // Each pair is replaced by its line's points at rows 180 and 0; a pair whose
                // bottom x comes out as 0 is removed, and stepping i back by 2 revisits the pair
                // that moved into its place.
                for (int i = 0; i < lines.size(); i += 2) {
                    double[] eq = lineCoefficients(lines.get(i), lines.get(i + 1));
                    Point st = xAtY(eq, 180);
                    Point end = xAtY(eq, 0);
                    if ((st.y == 0) || (st.x == 0)) {
                        lines.remove(i);
                        lines.remove(i);
                        i -= 2;
                    }
                    else {
                        lines.set(i, st);
                        lines.set(i + 1, end);
                    }
                }

                // Check for intersections
                ArrayList<Point> intersects = new ArrayList<>();
                // Ordered pairs are tested, so each pair of lines adds two entries (i,j and j,i),
                // and n lines give n(n-1) entries.
                for (int i = 0; i < lines.size(); i += 2){
                    for (int j = 0; j < lines.size(); j += 2){
                        if (i != j) {
                            double x1 = lines.get(i).x;
                            double y1 = lines.get(i).y;
                            double x2 = lines.get(i + 1).x;
                            double y2 = lines.get(i + 1).y;
                            double x3 = lines.get(j).x;
                            double y3 = lines.get(j).y;
                            double x4 = lines.get(j + 1).x;
                            double y4 = lines.get(j + 1).y;
                            intersects.add(intersect(x1, y1, x2, y2, x3, y3, x4, y4));
                        }
                    }
                }

                // Removing points that are beyond limits
                for (int i = 0; i < intersects.size(); i++){
                    // Keeps crossings with y within about 21.6 of the frame centre's 90 and x
                    // between 32 and 288. The (0,0) returned by intersect is always dropped here.
                    if ((Math.abs(intersects.get(i).y - FRAME_SIZE.height / 2.0) > 21.599999999999998) || (Math.abs(intersects.get(i).x - FRAME_SIZE.width / 2.0) > 128.0)) {
                        intersects.remove(i);
                        i--;
                    }
                }

                // Clustering points
                ArrayList<Point> clusteredIntersects = new ArrayList<Point>();
                ArrayList<Integer> numbers = new ArrayList<Integer>();
                // A point within 20 px on both axes of a cluster's first point adds to every such
                // cluster and starts none. Positions are not averaged. Example: (150,90),
                // (160,95), (175,92) give clusters (150,90) with count 2 and (175,92) with count
                // 1, since 175 is 25 px from 150.
                for (int i = 0; i < intersects.size(); i++) {
                    boolean newPoint = true;
                    for (int j = 0; j < clusteredIntersects.size(); j++) {
                        if ((Math.abs(clusteredIntersects.get(j).x - intersects.get(i).x) < 20) && (Math.abs(clusteredIntersects.get(j).y - intersects.get(i).y) < 20)) {
                            newPoint = false;
                            numbers.set(j, numbers.get(j) + 1);
                        }
                    }
                    if (newPoint) {
                        clusteredIntersects.add(intersects.get(i));
                        numbers.add(1);
                    }
                }

                // Intersection point nearest to the frame centre (160, 90)
                int bestIntersection = -1;
                int bestDistanceX = 999;
                int bestDistanceY = 999;
                // A cluster replaces the best one only when it is strictly closer on both axes,
                // which is not a Euclidean nearest. Example: (170,100) is taken first, and
                // (150,85) does not replace it because its x distance of 10 is not below 10.
                for (int i = 0; i < clusteredIntersects.size(); i++) {
                    if ((Math.abs(FRAME_SIZE.height / 2.0 - clusteredIntersects.get(i).y) < bestDistanceY) && (Math.abs(FRAME_SIZE.width / 2.0 - clusteredIntersects.get(i).x) < bestDistanceX)) {
                        bestIntersection = i;
                        bestDistanceY = (int) Math.abs(FRAME_SIZE.height / 2.0 - clusteredIntersects.get(i).y);
                        bestDistanceX = (int) Math.abs(FRAME_SIZE.width / 2.0 - clusteredIntersects.get(i).x);
                    }
                }

                // If none was found, take the cluster with the most points
                if (bestIntersection == -1) {
                    bestIntersection = -1;
                    int biggestCount = 0;

                    // Most populated cluster
                    for (int i = 0; i < numbers.size(); i++) {
                        if (biggestCount < numbers.get(i)) {
                            biggestCount = numbers.get(i);
                            bestIntersection = i;
                        }
                    }

                    // Fall back to the frame center unless the point lies inside the frame
                    if ((bestIntersection == -1) || ((clusteredIntersects.get(bestIntersection).x <= 0) || (clusteredIntersects.get(bestIntersection).y <= 0) || (clusteredIntersects.get(bestIntersection).x >= FRAME_SIZE.width) || (clusteredIntersects.get(bestIntersection).y >= FRAME_SIZE.height))) {
                        pt = new Point(FRAME_SIZE.width / 2.0, FRAME_SIZE.height / 2.0);
                    }
                    else {
                        pt = clusteredIntersects.get(bestIntersection);
                    }
                } else {
                    pt = clusteredIntersects.get(bestIntersection);
                }
            }

            // Steps 14.4 px (8*1.8) per call toward pt and snaps once within that; stepping stops
            // at 230 going right and 90 going left (for y, 125 and 55), but a pt within 14.4 is
            // still snapped to. Example: target.x 160, pt.x 200 gives 174.4, then 188.8, then 200.
            if (Math.abs(target.x - pt.x) >= 8.0 * 1.8) {
                if ((target.x < pt.x) && (target.x < FRAME_SIZE.width - 90.0)) {
                    target.x += 8.0 * 1.8;
                }
                else if ((target.x > pt.x) && (target.x > 90.0)){
                    target.x -= 8.0 * 1.8;
                }
            }
            else {
                target.x = pt.x;
            }
            if (Math.abs(target.y - pt.y) >= 8.0 * 1.8) {
                if ((target.y < pt.y) && (target.y < FRAME_SIZE.height - 55.0)) {
                    target.y += 8.0 * 1.8;
                }
                else if ((target.y > pt.y) && (target.y > 55.0)) {
                    target.y -= 8.0 * 1.8;
                }
            }
            else {
                target.y = pt.y;
            }

            // Deleting points that are far away from the target point by their relative position
            pt = target;
            // Keeps a raw segment only if its line crosses target's row strictly within 32 px of
            // target.x. Example: (10,180)-(40,120) with target (100,90) has x = (90 - 200)/-2 = 55
            // there, 45 px off, so it is removed.
            for (int i = 0; i < linePoints.size(); i += 2){
                // X position at the height of our target
                double[] eq = lineCoefficients(linePoints.get(i), linePoints.get(i + 1));
                double Xpos = xAtY(eq, (int)(pt.y)).x;
                boolean Xcond = (Xpos > pt.x - 32.0) && (Xpos < pt.x + 32.0);
                if (!(Xcond)) {
                    linePoints.remove(i);
                    linePoints.remove(i);
                    i -= 2;
                }
            }
            lanePoints = linePoints;

            //Separation of lines into right and left
            rightStart = null;
            rightEnd = null;
            leftStart = null;
            leftEnd = null;
            for (int i = 0; i < lanePoints.size(); i += 2) {
                Point p1 = new Point(lanePoints.get(i).x * scaleSize.width, lanePoints.get(i).y * scaleSize.height);
                Point p2 = new Point(lanePoints.get(i + 1).x * scaleSize.width, lanePoints.get(i + 1).y * scaleSize.height);
                //shift point horizontally
                p1.x = AppUtils.mapRange(p1.y, roadHeight, p2.y, p1.x, p2.x);
                // Left candidate: lower end in the left half and the line leaning right as it
                // rises; among several, the one whose lower end is nearest the middle wins. The
                // right side mirrors this.
                if ((p1.x < roadWidth / 2.0) && (p1.x < p2.x) && (p2.x > 0)) {
                    if ((leftStart == null) || (p1.x > leftStart.x)) {
                        leftStart = p1;
                        leftEnd = p2;
                    }
                }
                else if ((p1.x > roadWidth / 2.0) && (p1.x > p2.x) && (p2.x < roadWidth)) {
                    if ((rightStart == null) || (p1.x < rightStart.x)) {
                        rightStart = p1;
                        rightEnd = p2;
                    }
                }
            }

            // Nothing is shown unless both sides were found. When not stable, the lanes count as
            // stable if both start x values lie within tolerance of lastPositions; otherwise the
            // pair is stored, and once two are stored they pass only if every stored pair agrees
            // within tolerance on both sides.
            if ((leftStart != null) && (rightStart != null)) {
                if (!stable) {
                    if ((lastPositions.size() == 2) &&
                        (Math.abs(leftStart.x - lastPositions.get(0)) < tolerance) &&
                        (Math.abs(rightStart.x - lastPositions.get(1)) < tolerance)) {
                        stable = true;
                        stableCount = 0;
                        history.clear();
                    }
                    else {
                        double[] window = new double[2];
                        window[0] = leftStart.x;
                        window[1] = rightStart.x;
                        history.add(window);
                        stableCount++;
                        // Example with tolerance 50: history (200,500) then (230,520) differs by
                        // 30 and 20 and passes; (200,500) then (260,520) differs by 60 on the
                        // left, so nothing is shown and history starts over.
                        if (stableCount >= 2) {
                            stable = true;
                            for (int i = 0; i < history.size() - 1; i++) {
                                for (int j = i + 1; j < history.size(); j++) {
                                    if ((Math.abs(history.get(i)[0] - history.get(j)[0]) >= tolerance) ||
                                        (Math.abs(history.get(i)[1] - history.get(j)[1]) >= tolerance)) {
                                        stable = false;
                                        break;
                                    }
                                }
                            }
                            stableCount = 0;
                            history.clear();
                        }
                    }
                }
                // This frame becomes the reference for the next frame's quick check.
                if (stable) {
                    stableCount = 0;
                    lastPositions.clear();
                    lastPositions.add(leftStart.x);
                    lastPositions.add(rightStart.x);
                    history.clear();
                    // Runs on the main thread with the start and end points of this frame, which
                    // the next frame's fields don't change. Removing the pending reset first keeps
                    // roadView visible while new lanes keep arriving.
                    Point lStart = leftStart, lEnd = leftEnd, rStart = rightStart, rEnd = rightEnd;
                    AppUtils.postOnMainThread(() -> {
                        if (App.initialized) {
                            AppUtils.removeMainThreadCallback(resetTask);
                            try {
                                roadView.setLanes(lStart, lEnd, rStart, rEnd,
                                    intersect(lStart.x, lStart.y, lEnd.x, lEnd.y, rStart.x, rStart.y, rEnd.x, rEnd.y));
                                roadView.setVisibility(View.VISIBLE);
                            }
                            catch (NullPointerException e) {
                                // It's okay, we ignore them
                            }
                            AppUtils.postOnMainThreadDelayed(resetTask, 1200);
                        }
                    });
                }
                // Cleared after every frame with both lanes, so the next frame must match
                // lastPositions or build agreeing history before it is shown.
                stable = false;
            }
        }
        // Runs whether or not segments were found, leaving frame without data, so a new frame must
        // be set before the next call.
        frame.release();
    }
}
