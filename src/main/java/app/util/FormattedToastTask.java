/*
 * A Runnable that, when run, shows a short-duration toast through AppUtils.showToast, built from
 * the resource id and format arguments captured at construction.
 */
package app.util;

import android.widget.Toast;

public final class FormattedToastTask implements Runnable {
    private final Object[] fArgs;
    private final int resId;

    public FormattedToastTask(int resId, Object[] fArgs) {
        this.resId = resId;
        this.fArgs = fArgs;
    }

    /**
     * Passes Toast.LENGTH_SHORT here, while FormattedLongToastTask passes Toast.LENGTH_LONG.
     */
    public final void run() {
        AppUtils.showToast(this.resId, Toast.LENGTH_SHORT, this.fArgs);
    }
}
