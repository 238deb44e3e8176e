package app.processing;

/**
 * The recorder status is read when the task runs, not when it is created.
 */
public final class DeferredFlagTask implements Runnable {

    public final VideoRecorderWrapper r;
    public final boolean flag;

    public DeferredFlagTask(VideoRecorderWrapper r, boolean flag) {
        this.r = r;
        this.flag = flag;
    }

    @Override
    public final void run() {
        r.callback.onStateChanged(flag, r.recorder.restartPending);
    }
}
