package app.motion;

import b.c.a.e.l;

import app.processing.ServiceCallback;
import app.processing.VideoRecorderWrapper;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;

/** Resumes recording after motion was detected; posted to the main thread. */
public final class StartRecordingTask implements Runnable {
  public final MotionDetector.DetectionThread detector;

  public StartRecordingTask(MotionDetector.DetectionThread detector) { this.detector = detector; }

  /**
   * This acts only while the recorder is marked paused, which the idle task does by setting o. The
   * start message and notification go out even when the recorder is not ready to resume.
   */
  @Override public void run() {
    // This throws ClassCastException unless the callback is a ServiceCallback.
    ServiceCallback callback = (ServiceCallback) detector.detector.callback;
    //noinspection ConstantConditions
    if (AppService.getRecordingController(callback.service) != null &&
        AppService.getRecordingController(callback.service).recorder.o) {
      VideoRecorderWrapper controller = AppService.getRecordingController(callback.service);
      l recorder = controller.recorder;
      // Resume the paused recorder if it is ready for it.
      if (!recorder.h && (!recorder.g || recorder.e) && recorder.i) {
        recorder.c();
        recorder.o = false;
        // The cleared flag is copied into recorder.l.r so both hold the same state.
        if (recorder.l != null) recorder.l.r = recorder.o;
      }
      AppUtils.postLongMessage(App.Companion.getAppContext().getString(R.string.record_start));
      controller.notifyState(true);
      callback.service.updateNotification(callback.service.isRecording(),
          callback.service.isStreamPaused());
    }
  }
}
