/*
 * Wraps one call to SignDetector.detectInRegion in a Runnable so it can be handed to a thread or
 * executor. The constructor stores every argument and run passes them through unchanged, including
 * the done latch. The task keeps no result of its own and does nothing with done itself, so any
 * counting down is left to detectInRegion.
 */
package app.detect;

import android.util.SparseArray;

import java.util.concurrent.CountDownLatch;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.objdetect.CascadeClassifier;

public final class DetectTask implements Runnable {

    private final CascadeClassifier classifier;
    private final Mat gray;
    private final int minNeighbors;
    private final Point origin;
    private final Mat grayFrame;
    private final int id;
    private final SparseArray<CascadeClassifier> secondStage;
    private final Mat frame;
    private final CountDownLatch done;
    private final SignDetector engine;

    public DetectTask(SignDetector engine, CascadeClassifier classifier, Mat gray, int minNeighbors,
                       Point origin, Mat grayFrame, int id, SparseArray<CascadeClassifier> secondStage,
                       Mat frame, CountDownLatch done) {
        this.engine = engine;
        this.classifier = classifier;
        this.gray = gray;
        this.minNeighbors = minNeighbors;
        this.origin = origin;
        this.grayFrame = grayFrame;
        this.id = id;
        this.secondStage = secondStage;
        this.frame = frame;
        this.done = done;
    }

    @Override
    public final void run() {
        engine.detectInRegion(classifier, gray, minNeighbors, origin, grayFrame, id, secondStage, frame, done);
    }
}
