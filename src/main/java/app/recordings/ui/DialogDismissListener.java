/*
 * On any dismissal of the recordings dialog, it forgets the dialog reference and stops the owner's
 * loaders through releaseLoaders.
 */
package app.recordings.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final RecordedVideosDialog owner;

    public DialogDismissListener(RecordedVideosDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        owner.dialog = null;
        RecordedVideosDialog.releaseLoaders(owner);
    }
}
