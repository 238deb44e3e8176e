/*
 * A Runnable that, when run, shows the captured text as a long-duration toast through
 * AppUtils.showToastMessage.
 */
package app.util;

import android.widget.Toast;

public final class LongToastTask implements Runnable {
    private final String text;

    public LongToastTask(String text) {
        this.text = text;
    }

    /**
     * Passes Toast.LENGTH_LONG here, while ToastTask passes Toast.LENGTH_SHORT.
     */
    public final void run() {
        AppUtils.showToastMessage(this.text, Toast.LENGTH_LONG);
    }
}
