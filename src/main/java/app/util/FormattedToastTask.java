package app.util;

public final class FormattedToastTask implements Runnable {
    private final Object[] fArgs;
    private final int resId;

    public FormattedToastTask(int resId, Object[] fArgs) {
        this.resId = resId;
        this.fArgs = fArgs;
    }

    /**
     * Passes 0 here, while FormattedLongToastTask passes 1.
     */
    public final void run() {
        AppUtils.showToast(this.resId, 0, this.fArgs);
    }
}
