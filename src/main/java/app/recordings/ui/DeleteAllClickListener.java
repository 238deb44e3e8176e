/*
 * Opens a confirmation dialog for removing every recording in the given folder. Its yes button
 * hands off to DeleteAllConfirmListener, and its cancel button only closes the confirmation.
 */
package app.recordings.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lorsabex.ugvassistant.R;

import java.io.File;

public final class DeleteAllClickListener implements View.OnClickListener {

    public final RecordedVideosDialog owner;
    public final File folder;

    public DeleteAllClickListener(RecordedVideosDialog owner, File folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public final void onClick(View it) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(owner.context);
        dialogBuilder.setTitle(R.string.delete_all_videos);
        // Both buttons get null listeners and are wired only after show, because getButton returns
        // them only once the dialog is shown. A listener set directly on a button view also
        // replaces the automatic dismiss.
        dialogBuilder.setPositiveButton(R.string.yes, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        AlertDialog deleteConfirmDialog = dialogBuilder.create();
        deleteConfirmDialog.show();
        deleteConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DeleteAllConfirmListener(this, deleteConfirmDialog));
        deleteConfirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(deleteConfirmDialog));
    }

}
