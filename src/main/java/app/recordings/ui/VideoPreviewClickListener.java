/*
 * Opens a preview dialog when a video's list row is tapped. The dialog is titled with the video
 * name and has back, watch and delete buttons, plus an image with a share button. The buttons are
 * built with null listeners; PreviewDialogShowListener attaches the real handlers and loads the
 * picture once the dialog is shown.
 */
package app.recordings.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.lorsabex.ugvassistant.R;

import java.io.File;

public final class VideoPreviewClickListener implements View.OnClickListener {

    public final RecordedVideosDialog.VideoViewHolder holder;
    public final RecordVideo video;
    /**
     * The only caller passes video.file here, so the two always name the same file.
     */
    public final File file;
    /**
     * This is the row index at bind time, and it can go stale if the list changes before the
     * click.
     */
    public final int position;

    public VideoPreviewClickListener(RecordedVideosDialog.VideoViewHolder holder, RecordVideo video, File file, int position) {
        this.holder = holder;
        this.video = video;
        this.file = file;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(holder.owner.context);
        String title = video.name;
        dialogBuilder.setTitle(title);
        dialogBuilder.setPositiveButton(R.string.back, null);

        dialogBuilder.setNegativeButton(R.string.watch, null);
        dialogBuilder.setNeutralButton(R.string.delete, null);

        AlertDialog alertDialog = dialogBuilder.create();
        View imageDialogLayout = View.inflate(holder.owner.context, R.layout.alert_dialog_image, null);
        ImageView dialogImageView = imageDialogLayout.findViewById(R.id.dialog_imageview);
        ImageButton shareButton = imageDialogLayout.findViewById(R.id.share_video_button);
        // The long-press hint uses the one shared, stateless instance.
        shareButton.setOnLongClickListener(ShareHintLongClickListener.instance);
        alertDialog.setView(imageDialogLayout);
        // The view and the show listener are both set before show, so the image and button views
        // already exist when onShow runs.
        alertDialog.setOnShowListener(new PreviewDialogShowListener(this, dialogImageView, shareButton, alertDialog));
        alertDialog.show();
    }
}
