/*
 * A Runnable that, when run, shows the captured text as a short-duration toast through
 * AppUtils.showToastMessage.
 */
package app.util;

import android.widget.Toast;

public final class ToastTask implements Runnable {
    private final String text;

    public ToastTask(String text) {
        this.text = text;
    }

    /**
     * Passes Toast.LENGTH_SHORT here, while LongToastTask passes Toast.LENGTH_LONG.
     */
    public final void run() {
        AppUtils.showToastMessage(this.text, Toast.LENGTH_SHORT);
    }
}
