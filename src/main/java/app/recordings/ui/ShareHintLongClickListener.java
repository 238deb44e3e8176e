/*
 * Shows a short share hint on a long press of the share button and returns true to consume the
 * press. It holds no state, so one shared instance serves every preview dialog.
 */
package app.recordings.ui;

import android.view.View;

import app.util.AppUtils;

import com.lorsabex.ugvassistant.R;

public final class ShareHintLongClickListener implements View.OnLongClickListener {

    public static final ShareHintLongClickListener instance;

    @Override
    public final boolean onLongClick(View view) {
        AppUtils.postShortToast(R.string.share, new Object[0]);
        return true;
    }

    static {
        instance = new ShareHintLongClickListener();
    }
}
