package app.filebrowser;

import androidx.loader.content.AsyncTaskLoader;
import androidx.recyclerview.widget.SortedList;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;

/** Loader for the file browser's current directory, watched for changes while started */
public class FileLoader extends AsyncTaskLoader<SortedList<File>> {

    public final FileBrowserFragment fragment;
    public FileObserver observer;

    public FileLoader(FileBrowserFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onReset() {
        // Stops and drops the watcher, and does nothing when none is set.
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public void onStartLoading() {
        // Falls back to the root when the current directory is unset or no longer a directory.
        if ((fragment.currentDir == null) || !fragment.currentDir.isDirectory()) {
            fragment.currentDir = fragment.getRootDir();
        }
        // Only entries created, deleted or moved inside this one directory lead to a reload. Content
        // changes and subdirectories do not.
        observer = new FileWatcher(this, fragment.currentDir.getPath(), FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
        observer.startWatching();
        forceLoad();
    }

    @Override
    public SortedList<File> loadInBackground() {
        File[] listFiles = fragment.currentDir.listFiles();
        // The callback's adapter is a detached one, so building the list notifies no view.
        SortedList<File> files = new SortedList<>(File.class, new FileSortCallback(this, new FileListAdapter<File>(fragment)), (listFiles == null) ? 0 : listFiles.length);
        files.beginBatchedUpdates();
        if (listFiles != null) {
            for (File file : listFiles) {
                // Directory mode lists folders only.
                if (file.isDirectory() || (fragment.mode != FileBrowserBase.MODE_DIR)) {
                    files.add(file);
                }
            }
        }
        files.endBatchedUpdates();
        return files;
    }
}
