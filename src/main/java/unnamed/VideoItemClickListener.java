/*
 * Handles clicks in the preview dialog of a recorded video, reaching the file, list position and
 * owning list through the PreviewDialogShowListener target and its parent. Kinds 0 and 2 open the
 * file in a video player and kind 1 closes the preview. Kind 3 deletes the file, removes it from
 * the list, refreshes the adapter and notifies the media scanner. When no videos remain, kind 3
 * also rebuilds the list dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.recordings.ui.PreviewDialogShowListener;
import app.recordings.ui.VideoPreviewClickListener;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.R;

public final class VideoItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Nothing happens when the file is gone. The URI is parsed from the bare absolute
                // path, so it has no scheme.
                if (((PreviewDialogShowListener) this.target).parent.file.exists()) {
                    Uri uri = Uri.parse(((PreviewDialogShowListener) this.target).parent.file.getAbsolutePath());
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    // setDataAndType sets data and MIME type together; setType alone would clear
                    // the data set by the constructor.
                    intent.setDataAndType(uri, "video/mp4");
                    ((PreviewDialogShowListener) this.target).parent.holder.owner.context.startActivity(intent);
                }
                break;

            case 1:
                ((PreviewDialogShowListener) this.target).dialog.dismiss();
                break;

            case 2:
                // Takes the same steps as kind 0.
                if (((PreviewDialogShowListener) this.target).parent.file.exists()) {
                    Uri uri = Uri.parse(((PreviewDialogShowListener) this.target).parent.file.getAbsolutePath());
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    intent.setDataAndType(uri, "video/mp4");
                    ((PreviewDialogShowListener) this.target).parent.holder.owner.context.startActivity(intent);
                }
                break;

            case 3:
                if (((PreviewDialogShowListener) this.target).parent.file.exists()) {
                    int message;
                    // When delete returns false the list is left untouched and the error toast is
                    // shown instead.
                    if (((PreviewDialogShowListener) this.target).parent.file.delete()) {
                        message = R.string.video_file_removed;
                        VideoPreviewClickListener parent = ((PreviewDialogShowListener) this.target).parent;
                        // The entry is removed by parent.position, so that value must still
                        // identify this file in videoFiles.
                        parent.holder.owner.videoFiles.remove(parent.position);
                        RecyclerView.Adapter listAdapter = ((PreviewDialogShowListener) this.target).parent.holder.owner.adapter;
                        if (listAdapter != null) {
                            // refresh the list
                            listAdapter.notifyDataSetChanged();
                        }
                        VideoPreviewClickListener removed = ((PreviewDialogShowListener) this.target).parent;
                        // The deleted path is passed to the media scanner so the media store can
                        // catch up with the removal.
                        MediaScannerConnection.scanFile(removed.holder.owner.context,
                                new String[] {removed.file.getAbsolutePath()}, null, null);
                    } else {
                        message = R.string.video_file_removed_error;
                    }
                    // One toast per click, and only when the file existed: either the success
                    // message or the removal error.
                    AppUtils.postLongToast(message);
                }

                ((PreviewDialogShowListener) this.target).dialog.dismiss();
                // This runs after every kind 3 click, even when the file was already missing. Once
                // the last video is gone, the list dialog closes and is shown again, empty.
                if (((PreviewDialogShowListener) this.target).parent.holder.owner.videoFiles.isEmpty()) {
                    // The list dialog is dismissed only when present, but showDialog is called
                    // either way.
                    Dialog dialog = ((PreviewDialogShowListener) this.target).parent.holder.owner.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    ((PreviewDialogShowListener) this.target).parent.holder.owner.showDialog();
                }
                break;

            default:
                // Kinds other than 0 to 3 throw a NullPointerException.
                throw null;
        }
    }

    public VideoItemClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
