package app.recordings.ui;

import android.content.DialogInterface;
import android.view.View;

import com.lorsabex.ugvassistant.R;

import java.io.File;

/**
 * Asks for confirmation before deleting all recordings in the folder.
 */
public final class DeleteAllClickListener implements View.OnClickListener {

    public final RecordedVideosDialog owner;
    public final File folder;

    public DeleteAllClickListener(RecordedVideosDialog owner, File folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public final void onClick(View it) {
        a.b.a.l.a_2 dialogBuilder = new a.b.a.l.a_2(owner.context);
        dialogBuilder.b(R.string.delete_all_videos);
        dialogBuilder.b(R.string.yes, null);
        dialogBuilder.a(R.string.cancel, null);
        a.b.a.l deleteConfirmDialog = dialogBuilder.a();
        deleteConfirmDialog.show();
        // The buttons are wired only after show(), and each handler set here closes the dialog
        // itself.
        deleteConfirmDialog.a(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DeleteAllConfirmListener(this, deleteConfirmDialog));
        deleteConfirmDialog.a(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(deleteConfirmDialog));
    }

}
