/*
 * Runs after the preview image is laid out. It places the share button near the right edge of the
 * drawn picture and shows it. It then makes a click on the button scan and share the video file.
 */
package app.recordings.ui;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.util.AppUtils;

public final class PositionShareButtonRunnable implements Runnable {

    public final PreviewDialogShowListener holder;

    public PositionShareButtonRunnable(PreviewDialogShowListener holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ImageView imageView = holder.imageView;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // The drawable bounds are mapped through the image matrix to get the picture's size on
            // screen, which can be smaller than the view when the picture is scaled to fit.
            final RectF imageBounds = new RectF(drawable.getBounds());
            imageView.getImageMatrix().mapRect(imageBounds);
            int shareButtonMarginRight = 6;
            // This is the empty space on each side: a 600 px wide view showing a 400 px picture
            // gives (600 - 400) / 2 = 100.
            int margin = (int) ((imageView.getMeasuredWidth() - imageBounds.width()) / 2);
            ImageButton imageButton = holder.shareButton;
            int right = imageView.getRight();
            float paddingX = (right - imageButton.getWidth()) - ((float) margin);
            // The 6 dp gap is turned into pixels and then subtracted from the x position.
            shareButtonMarginRight = AppUtils.dpToPx(shareButtonMarginRight);
            imageButton.setX(paddingX - shareButtonMarginRight);
        }
        holder.shareButton.setVisibility(View.VISIBLE);

        holder.shareButton.setOnClickListener(new ScanFileClickListener(this));
    }

}
