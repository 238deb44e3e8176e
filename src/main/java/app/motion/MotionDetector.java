package app.motion;

import app.util.AppUtils;

import com.lorsabex.ugvassistant.motiondetection.AggregateLuma;

import java.util.Timer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Results are delivered through the given Callback.
 */
public final class MotionDetector {
  /** Pause after each processed frame before the next one is accepted. */
  private static final int SUSPEND_TIME = 2500;
  /** Recording is stopped if no motion is detected for this period of time. */
  private static final int IDLE_TIMEOUT = 10000;
  public static final int NOOP = 0;
  public static final int CAPTURE_NEXT_FRAME = 1;
  private static final int PROCESSING = 2;

  public interface Callback {}

  public final Mat frame;
  public final Mat resized;

  public final Size frameSize;
  public final byte[] grayBuffer;
  public final byte[] lumaFrame;
  public final int frameLength;
  public final AggregateLuma luma;
  public final Callback callback;
  public DetectionThread detectionThread;

  /**
   * Value of {@code CAPTURE_NEXT_FRAME} means 'capture single frame'.
   */
  public volatile int state;
  /** Stops recording if no motion is detected for a long time. */
  public Timer timer;

  /**
   * Sizes are taken at half scale, with width capped at 640 and height scaled by the same ratio.
   * For example, frameHeight 1920 and previewWidth 1080 give 960x540, which is capped to 640x360,
   * so matHeight is 540.
   */
  public MotionDetector(Callback callback) {
    if (callback == null) throw new NullPointerException("callback");
    this.callback = callback;

    int width = (int) (AppUtils.frameHeight / 2.0);
    int height = (int) (AppUtils.previewWidth / 2.0);
    if (width > 640) {
      int temp = width;
      width = 640;
      height = (int) (height * (width / (double) temp));
    }
    // The frame has previewWidth * 1.5 rows and frameHeight columns. The resize target adds the
    // same extra half to its height.
    int matWidth = AppUtils.previewWidth + AppUtils.previewWidth / 2;
    int matHeight = height + height / 2;

    frameSize = new Size(width, matHeight);
    luma = new AggregateLuma(width, height);
    frameLength = width * height;
    resized = new Mat(matHeight, width, CvType.CV_8UC1);
    grayBuffer = new byte[width * matHeight];
    lumaFrame = new byte[frameLength];
    frame = new Mat(matWidth, AppUtils.frameHeight, CvType.CV_8UC1);
  }

  /**
   * Cancelling drops the pending idle task. A new Timer is needed because a cancelled one accepts
   * no further tasks.
   */
  public final void resetIdleTimer() {
    if (timer != null) timer.cancel();
    if ((timer = new Timer()) != null) timer.schedule(new IdleTimeoutTask(this), IDLE_TIMEOUT);
  }

  public final class DetectionThread extends Thread {
    final MotionDetector detector = MotionDetector.this;

    @Override public void run() {
      //noinspection InfiniteLoopStatement
      for (;;) {
        if (!isInterrupted()) {
          if (state == CAPTURE_NEXT_FRAME) {
            // State stays PROCESSING through the pass and the pause below and only then drops to
            // NOOP, so a capture request made meanwhile is lost.
            state = PROCESSING;

            // An empty frame ends the thread for good.
            if (frame.width() == 0) {
              break;
            }
            Imgproc.resize(frame, resized, frameSize);
            // Only the first width * height bytes, the top height rows of the resized frame, go to
            // the luma comparison.
            resized.get(0, 0, grayBuffer);
            System.arraycopy(grayBuffer, 0, lumaFrame, 0, frameLength);
            boolean motion = luma.hasMotion(lumaFrame);

            if (motion) {
              if (timer != null) timer.cancel();
              timer = null;

              // Recording is resumed on the main thread, while the idle task later runs on the
              // Timer's own thread.
              AppUtils.postOnMainThread(new StartRecordingTask(this));
              // The timeout restarts with each detection, so recording pauses 10 s after the last
              // motion.
              resetIdleTimer();
            } // Not an 'else if'
            // Suppress signals for the next iteration, for 'SUSPEND_TIME'.
            try {
              Thread.sleep(SUSPEND_TIME);
            } catch(InterruptedException ignored) { break; }
            state = NOOP;
          } // if (state == CAPTURE_NEXT_FRAME)
        } else break;
        // Interrupting the thread, here or during the pause, ends it.
        try {
          //noinspection BusyWait
          Thread.sleep(100);
        } catch(InterruptedException ignored) { break; }
      }
    } // void run()
  } // DetectionThread
}
