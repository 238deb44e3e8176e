/*
 * Reacts to a dialog's dismissal, chosen by kind. Kind 0 shows another AlertDialog held as target,
 * so one dialog follows another. Kind 1 finishes first-run setup on the activity reached through
 * an ActivityCallbackListener.
 */
package unnamed;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.processing.FrameProcessor2;
import app.settings.ActivityCallbackListener;
import app.util.Preferences;

import com.lorsabex.ugvassistant.ui.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                ((AlertDialog) this.target).show();
                break;

            case 1:
                // The first-run flag is cleared before setup begins, so it is already recorded if
                // a later step throws.
                Preferences.setFirstRun(false);
                ActivityCallbackListener callback = (ActivityCallbackListener) this.target;
                callback.activity.initController();
                // The controller is read only after initController and is resumed only when it is
                // non-null.
                FrameProcessor2 controller = callback.activity.controller;
                if (controller != null) {
                    controller.onResume();
                }

                // Click listeners and the overlay are set up after the controller step, whether or
                // not a controller exists.
                callback.activity.setClickListeners();
                callback.activity.initOverlay();
                break;

            default:
                throw null;
        }
    }

    public DialogDismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
