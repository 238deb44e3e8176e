/*
 * A Runnable that applies a loaded thumbnail to an ImageView. It does so only if the loader's
 * request map still links that view to this same recording entry and the loader is not quitting.
 * This stops a late result from overwriting a view that has since been reused for another entry.
 */
package app.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.recordings.ui.RecordVideo;

import kotlin.jvm.internal.Intrinsics;

public final class ImageViewUpdater implements Runnable {
    public final AsyncThumbRetriever loader;
    public final RecordVideo entry;
    public final ImageView view;
    public final Bitmap bitmap;

    public ImageViewUpdater(AsyncThumbRetriever loader, RecordVideo entry, ImageView view, Bitmap bitmap) {
        this.loader = loader;
        this.entry = entry;
        this.view = view;
        this.bitmap = bitmap;
    }

    public final void run() {
        // The == test compares references, so the pending request must be the very same
        // RecordVideo object.
        if (this.loader.requestMap.get(this.view) == this.entry && !this.loader.quitting) {
            this.loader.requestMap.remove(this.view);
            // The view's tag must still equal this entry's file path. Clearing the tag marks the
            // view as done, and a null bitmap leaves the current image in place.
            if (Intrinsics.areEqual(this.view.getTag(), this.entry.file.getAbsolutePath())) {
                this.view.setTag(null);
                if (this.bitmap != null) {
                    this.view.setImageBitmap(this.bitmap);
                }
            }
        }
    }
}
