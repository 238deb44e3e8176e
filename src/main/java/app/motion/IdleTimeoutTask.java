package app.motion;

import b.c.a.e.l;

import app.processing.ServiceCallback;
import app.processing.VideoRecorderWrapper;

import com.lorsabex.ugvassistant.AppService;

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
    if (AppService.getRecordingController(callback.service) != null &&
        !AppService.getRecordingController(callback.service).recorder.o) {
      VideoRecorderWrapper controller = AppService.getRecordingController(callback.service);
      l recorder = controller.recorder;
      if (!recorder.h && !recorder.g && recorder.e && recorder.i) {
        recorder.o = true;
        if (recorder.l != null) recorder.l.r = recorder.o;
        // r keeps the moment of pausing.
        recorder.r = System.currentTimeMillis();
      }
      controller.notifyState(false);
      callback.service.updateNotification(callback.service.isRecording(),
          callback.service.isStreamPaused());
    }
  }
}
