/*
 * Handles recorder events for the service. On ready, it marks the recorder as started and shows
 * the recording notification; at maximum duration, it stops recording. When recording stops, it
 * renames the temporary file to a dated mp4, shows a message for the cause, queues a media scan,
 * and reports the state as stopped. It then either starts a new file or clears the notification.
 */
package app.processing;

import android.media.MediaScannerConnection;

import app.camera.record.RecordListener;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.R;

import java.io.File;
import java.util.Date;

public class RecordingStopHandler implements RecordListener {

    public final AppService service;

    public RecordingStopHandler(AppService service) {
        this.service = service;
    }

    public void onReady() {
        service.control.recorderStarted();
        service.updateNotification(true, false);
    }

    public void onMaxDuration() {
        service.control.stopRecording();
    }

    public void onRecordingStopped(int cause) {
        VideoRecorderWrapper recorderWrapper = service.control;
        boolean stop = true;

        // The rename, message and media scan happen only if a current file exists on disk.
        File file = recorderWrapper.currentFile;
        if (file != null && file.exists()) {
            // ".rectmp" is dropped from the name and " - ", the formatted date and ".mp4" are
            // appended. So "clip.rectmp" becomes "clip - <formatted date>.mp4" in recordPath.
            String newPath = recorderWrapper.recordPath + File.separator +
                    file.getName().replace(".rectmp", "") + " - " + recorderWrapper.dateFormat.format(new Date()) + ".mp4";
            file.renameTo(new File(newPath));

            switch (cause) {
                // Cause 4 shows its message without a file name. Causes 0, 1, 2, 3 and 5 add the
                // new file name, which is everything after the last separator. Other causes show
                // no message.
                case 4: {
                    AppUtils.postLongMessage(App.getContext().getString(R.string.record_stop_not_enough_memory));
                    break;
                }
                case 2: {
                    AppUtils.postLongMessage(App.getContext().getString(R.string.record_stop_not_enough_memory, newPath.substring(newPath.lastIndexOf(File.separator) + 1)));
                    break;
                }
                case 3:
                case 5: {
                    AppUtils.postLongMessage(App.getContext().getString(R.string.record_stop, newPath.substring(newPath.lastIndexOf(File.separator) + 1)));
                    break;
                }

                case 1: {
                    AppUtils.postLongMessage(App.getContext().getString(R.string.record_stop_max_size, newPath.substring(newPath.lastIndexOf(File.separator) + 1)));
                    break;
                }

                case 0: {
                    AppUtils.postLongMessage(App.getContext().getString(R.string.record_stop_max_duration, newPath.substring(newPath.lastIndexOf(File.separator) + 1)));
                    break;
                }
            }

            // The media scan makes the renamed file visible to other apps. It uses the new name,
            // newPath.
            MediaScannerConnection.scanFile(App.getContext(), new String[]{newPath}, null, null);
        }

        // The stopped state is reported even when no file was found.
        recorderWrapper.notifyState(false);

        // With restartPending, a new file is created at once and the notification is left unchanged.
        if (recorderWrapper.recorder.restartPending) {
            recorderWrapper.createRecordFile();
            stop = false;
        }

        // The notification is cleared only when no restart follows.
        if (stop)
            service.updateNotification(false, false);
    }
}
