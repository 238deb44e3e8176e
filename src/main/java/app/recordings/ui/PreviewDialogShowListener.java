/*
 * Fills the video preview dialog once it is shown. It sets the picture from the cached thumbnail,
 * or else asks the owner's thumbnail loader for it. It then attaches click handlers to the image
 * and to the three dialog buttons. The handlers are set here, not when the dialog is built,
 * because getButton returns the buttons only after show.
 */
package app.recordings.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.util.AsyncThumbRetriever;

import unnamed.VideoItemClickListener;

public final class PreviewDialogShowListener implements DialogInterface.OnShowListener {

    public final VideoPreviewClickListener parent;
    public final ImageView imageView;
    public final ImageButton shareButton;
    public final AlertDialog dialog;

    public PreviewDialogShowListener(VideoPreviewClickListener parent, ImageView imageView, ImageButton shareButton, AlertDialog dialog) {
        this.parent = parent;
        this.imageView = imageView;
        this.shareButton = shareButton;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Bitmap thumbnail = parent.video.thumbnail;
        if (thumbnail != null) {
            // With a cached thumbnail, placing the share button is posted to the view, so it runs
            // after layout, when the image matrix and view sizes are known.
            imageView.setImageBitmap(thumbnail);
            imageView.post(new PositionShareButtonRunnable(this));
        } else {
            // The file path goes into the view's tag before the request is submitted, the same way
            // the list row icons are tagged.
            imageView.setTag(parent.file.getAbsolutePath());

            AsyncThumbRetriever asyncRetriever = parent.holder.owner.thumbnailLoader;
            // The loader is null once releaseLoaders has run, and then no thumbnail is requested.
            if (asyncRetriever != null) {
                asyncRetriever.submitRequest(imageView, parent.video);
            }
        }
        // The image gets code 0, and the positive, negative and neutral buttons get codes 1, 2
        // and 3.
        imageView.setOnClickListener(new VideoItemClickListener(0,this));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new VideoItemClickListener(1,this));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new VideoItemClickListener(2,this));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new VideoItemClickListener(3,this));
    }

}
