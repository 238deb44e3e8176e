/*
 * A Runnable that, when run, shows a long-duration toast through AppUtils.showToast, built from
 * the resource id and format arguments captured at construction.
 */
package app.util;

import android.widget.Toast;

public final class FormattedLongToastTask implements Runnable {
    private final Object[] fArgs;
    private final int resId;

    public FormattedLongToastTask(int resId, Object[] fArgs) {
        this.resId = resId;
        this.fArgs = fArgs;
    }

    /**
     * Passes Toast.LENGTH_LONG here, while FormattedToastTask passes Toast.LENGTH_SHORT.
     */
    public final void run() {
        AppUtils.showToast(this.resId, Toast.LENGTH_LONG, this.fArgs);
    }
}
