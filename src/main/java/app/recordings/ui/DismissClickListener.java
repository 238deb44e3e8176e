package app.recordings.ui;

import android.view.View;

/**
 * Closes the given dialog on click; it serves as the cancel button of the delete confirmation.
 */
public final class DismissClickListener implements View.OnClickListener {

    public final a.b.a.l dialog;

    public DismissClickListener(a.b.a.l dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        dialog.dismiss();
    }
}
