package app.motion;

import app.processing.ServiceCallback;
import app.processing.VideoRecorderWrapper;

import camera.stream.StreamController;

import java.util.TimerTask;

/** Pauses recording once no motion was detected for the idle timeout. */
public final class IdleTimeoutTask extends TimerTask {
  public final MotionDetector detector;

  public IdleTimeoutTask(MotionDetector detector) { this.detector = detector; }

  /**
   * This runs on the Timer's thread, not the main thread. It does nothing if the recorder is
   * already marked paused. The notification is updated even when the pause conditions fail.
   */
  @Override public void run() {
    // Stop recording if no motion is detected for a long time.
    ServiceCallback callback = (ServiceCallback) detector.callback;
    if (callback.service.control != null &&
        !callback.service.control.recorder.paused) {
      VideoRecorderWrapper controller = callback.service.control;
      StreamController recorder = controller.recorder;
      if (!recorder.released && !recorder.stopping && recorder.recording && recorder.ready) {
        recorder.paused = true;
        if (recorder.encoder != null) recorder.encoder.paused = recorder.paused;
        // pauseTime keeps the moment of pausing.
        recorder.pauseTime = System.currentTimeMillis();
      }
      controller.notifyState(false);
      callback.service.updateNotification(callback.service.isRecording(),
          callback.service.isStreamPaused());
    }
  }
}
