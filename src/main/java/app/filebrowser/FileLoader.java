package app.filebrowser;

import a.p.a.L;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;

/** Loader for the file browser's current directory, watched for changes while started */
public class FileLoader extends a.l.b.a_2<L<File>> {

    public final FileBrowserFragment fragment;
    public FileObserver observer;

    public FileLoader(FileBrowserFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void d() {
        // Stops and drops the watcher, and does nothing when none is set.
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public void e() {
        // Falls back to the root when the current directory is unset or no longer a directory.
        if ((fragment.currentDir == null) || !fragment.currentDir.isDirectory()) {
            fragment.currentDir = fragment.getRootDir();
        }
        // Only entries created, deleted or moved inside this one directory lead to b(). Content
        // changes and subdirectories do not.
        observer = new FileWatcher(this, fragment.currentDir.getPath(), FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
        observer.startWatching();
        c();
    }
}
