package app.filebrowser;

import android.os.FileObserver;

public class FileWatcher extends FileObserver {

    public final FileLoader loader;

    public FileWatcher(FileLoader fragment, String path, int mask) {
        super(path, mask);
        this.loader = fragment;
    }

    @Override
    public void onEvent(int event, String path) {
        // Every watched event calls loader.onContentChanged(), whatever the path.
        loader.onContentChanged();
    }
}
