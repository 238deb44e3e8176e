package app.motion;

import app.processing.ServiceCallback;
import app.processing.VideoRecorderWrapper;
import app.util.AppUtils;

import camera.stream.StreamController;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

/** Resumes recording after motion was detected; posted to the main thread. */
public final class StartRecordingTask implements Runnable {
  public final MotionDetector.DetectionThread detectionThread;

  public StartRecordingTask(MotionDetector.DetectionThread detectionThread) { this.detectionThread = detectionThread; }

  /**
   * This acts only while the recorder is marked paused, which the idle task does by setting paused.
   * The start message and notification go out even when the recorder is not ready to resume.
   */
  @Override public void run() {
    // This throws ClassCastException unless the callback is a ServiceCallback.
    ServiceCallback callback = (ServiceCallback) detectionThread.detector.callback;
    //noinspection ConstantConditions
    if (callback.service.control != null &&
        callback.service.control.recorder.paused) {
      VideoRecorderWrapper controller = callback.service.control;
      StreamController recorder = controller.recorder;
      // Resume the paused recorder if it is ready for it.
      if (!recorder.released && (!recorder.stopping || recorder.recording) && recorder.ready) {
        recorder.resume();
        recorder.paused = false;
        // The cleared flag is copied into recorder.encoder.paused so both hold the same state.
        if (recorder.encoder != null) recorder.encoder.paused = recorder.paused;
      }
      AppUtils.postLongMessage(App.getContext().getString(R.string.record_start));
      controller.notifyState(true);
      callback.service.updateNotification(callback.service.isRecording(),
          callback.service.isStreamPaused());
    }
  }
}
