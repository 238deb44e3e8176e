/*
 * Handles the recordings dialog's close button by stopping the owner's loader threads and dropping
 * their queued requests.
 */
package app.recordings.ui;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnClickListener {

    public final RecordedVideosDialog owner;

    public DialogCloseListener(RecordedVideosDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RecordedVideosDialog.releaseLoaders(owner);
    }
}
