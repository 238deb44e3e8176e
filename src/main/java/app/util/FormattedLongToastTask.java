package app.util;

public final class FormattedLongToastTask implements Runnable {
    private final Object[] fArgs;
    private final int resId;

    public FormattedLongToastTask(int resId, Object[] fArgs) {
        this.resId = resId;
        this.fArgs = fArgs;
    }

    /**
     * Passes 1 here, while FormattedToastTask passes 0.
     */
    public final void run() {
        AppUtils.showToast(this.resId, 1, this.fArgs);
    }
}
