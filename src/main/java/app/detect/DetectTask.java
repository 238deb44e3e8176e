package app.detect;

import android.util.SparseArray;

import java.util.concurrent.CountDownLatch;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Holds the arguments for one detectInRegion call so the call can run as a Runnable.
 */
public final class DetectTask implements Runnable {

    private final CascadeClassifier classifier;
    private final Mat gray;
    private final int searchScale;
    private final Point origin;
    private final Mat mask;
    private final int minNeighbors;
    private final SparseArray results;
    private final Mat output;
    private final CountDownLatch done;
    private final SignDetector engine;

    public DetectTask(SignDetector engine, CascadeClassifier classifier, Mat gray, int searchScale,
                       Point origin, Mat mask, int minNeighbors, SparseArray results,
                       Mat output, CountDownLatch done) {
        this.engine = engine;
        this.classifier = classifier;
        this.gray = gray;
        this.searchScale = searchScale;
        this.origin = origin;
        this.mask = mask;
        this.minNeighbors = minNeighbors;
        this.results = results;
        this.output = output;
        this.done = done;
    }

    /**
     * run() only passes done on and never counts it down itself. Anyone waiting on the latch
     * depends on detectInRegion to count it down.
     */
    @Override
    public final void run() {
        engine.detectInRegion(classifier, gray, searchScale, origin, mask, minNeighbors, results, output, done);
    }
}
