/*
 * Posts a recording state to the wrapper's callback. It passes recording together with
 * restartPending, read when the task runs rather than when it was built.
 */
package app.processing;

public final class DeferredFlagTask implements Runnable {

    public final VideoRecorderWrapper recorderWrapper;
    public final boolean recording;

    public DeferredFlagTask(VideoRecorderWrapper recorderWrapper, boolean recording) {
        this.recorderWrapper = recorderWrapper;
        this.recording = recording;
    }

    @Override
    public final void run() {
        recorderWrapper.callback.onStateChanged(recording, recorderWrapper.recorder.restartPending);
    }
}
