package app.util;

public final class LongToastTask implements Runnable {
    private final String text;

    public LongToastTask(String text) {
        this.text = text;
    }

    /**
     * Passes 1 here, while ToastTask passes 0.
     */
    public final void run() {
        AppUtils.showToastMessage(this.text, 1);
    }
}
