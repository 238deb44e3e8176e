/*
 * Runs when deleting all recordings is confirmed. It removes each file in the folder that matches
 * the recording filter and asks the media scanner to rescan the folder. It then closes the
 * confirmation, empties the list and rebuilds the recordings dialog.
 */
package app.recordings.ui;

import android.app.Dialog;
import android.media.MediaScannerConnection;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;

import java.io.File;

public final class DeleteAllConfirmListener implements View.OnClickListener {

    public final DeleteAllClickListener parent;
    public final AlertDialog dialog;

    public DeleteAllConfirmListener(DeleteAllClickListener parent, AlertDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        if (parent.folder.exists()) {
            File[] videoFiles = parent.folder.listFiles(AppUtils.recordingFilter);
            boolean isEmpty;
            // listFiles returns null when the folder cannot be read, and both null and an empty
            // array skip the deleting and the rescan.
            if (videoFiles == null || videoFiles.length == 0) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }
            if (!(!isEmpty)) {
            } else {
                int length = videoFiles.length;
                for (int i = 0; i < length; i++) {
                    // The result of delete is ignored, so a file that cannot be removed stays and
                    // shows again in the rebuilt list.
                    videoFiles[i].delete();
                }
                MediaScannerConnection.scanFile(parent.owner.context
                        , new String[]{parent.folder.getAbsolutePath()}
                        , null, null);
            }
        }

        dialog.dismiss();
        // The list must be emptied before showDialog, which appends the files it finds to this
        // same list.
        parent.owner.videoFiles.clear();
        Dialog listDialog = parent.owner.dialog;
        if (listDialog != null) {
            listDialog.dismiss();
        }
        parent.owner.showDialog();

    }
}
