package app.util;

public final class ToastTask implements Runnable {
    private final String text;

    public ToastTask(String text) {
        this.text = text;
    }

    /**
     * Passes 0 here, while LongToastTask passes 1.
     */
    public final void run() {
        AppUtils.showToastMessage(this.text, 0);
    }
}
