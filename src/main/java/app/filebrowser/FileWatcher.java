/*
 * Links FileObserver callbacks to a FileLoader: the loader creates it for its current directory
 * and event mask, and each event makes the loader reload.
 */
package app.filebrowser;

import android.os.FileObserver;

public class FileWatcher extends FileObserver {

    public final FileLoader loader;

    public FileWatcher(FileLoader loader, String path, int mask) {
        super(path, mask);
        this.loader = loader;
    }

    @Override
    public void onEvent(int event, String path) {
        // Every watched event calls loader.onContentChanged(), whatever the path.
        loader.onContentChanged();
    }
}
