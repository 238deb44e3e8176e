/*
 * A Runnable that sets a TextView's text. It does so only while the loader's request map still
 * links that view to the same File object, compared by reference, and the loader is not quitting.
 * The map entry is then removed, so the request counts as completed.
 */
package app.util;

import android.widget.TextView;

import java.io.File;

public final class ViewTextUpdater implements Runnable {
    public final ThumbnailDownloader loader;
    public final File file;
    public final TextView view;
    public final String text;

    public ViewTextUpdater(ThumbnailDownloader loader, File file, TextView view, String text) {
        this.loader = loader;
        this.file = file;
        this.view = view;
        this.text = text;
    }

    public final void run() {
        if (this.loader.requestMap.get(this.view) == this.file && !this.loader.quitting) {
            this.loader.requestMap.remove(this.view);
            this.view.setText(this.text);
        }
    }
}
