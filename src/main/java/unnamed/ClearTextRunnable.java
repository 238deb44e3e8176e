/*
 * Runs a deferred cleanup on a ThumbnailDownloader's requestMap for one view. Both kinds act only
 * when the map still holds the stored file for that view and the downloader is not quitting. A
 * newer request posted for the same view in the meantime is left alone.
 */
package unnamed;

import android.widget.TextView;

import app.util.ThumbnailDownloader;

import java.io.File;

/**
 * Drops the pending request of a view if it still points at the same file;
 * kind 0 also clears the view's text.
 */
public final class ClearTextRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object file;
    public final Object view;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The comparison is by identity, so an equal but distinct File object counts as a
                // different request and nothing is removed.
                if (((ThumbnailDownloader) this.owner).requestMap.get(view) == (File) file &&
                        !((ThumbnailDownloader) this.owner).quitting) {

                    ((ThumbnailDownloader) this.owner).requestMap.remove(view);
                    ((TextView) view).setText("");
                }
                break;

            case 1:
                File requested = ((ThumbnailDownloader) this.owner).requestMap.get(view);
                File expected = (File) file;
                if (requested == expected && !((ThumbnailDownloader) this.owner).quitting) {
                    ((ThumbnailDownloader) this.owner).requestMap.remove(view);
                }
                break;

            default:
                // Only kinds 0 and 1 are handled; throwing null raises a NullPointerException for
                // any other kind.
                throw null;
        }
    }

    public ClearTextRunnable(int kind, Object owner, Object file, Object view) {
        this.kind = kind;
        this.owner = owner;
        this.file = file;
        this.view = view;
    }
}
