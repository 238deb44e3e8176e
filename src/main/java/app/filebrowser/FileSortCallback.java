/*
 * Sort and identity rules for the loader's SortedList of File: compare defers to the fragment's
 * compareFiles through owner, and both sameness checks use sameFile.
 */
package app.filebrowser;

import androidx.recyclerview.widget.SortedListAdapterCallback;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public class FileSortCallback extends SortedListAdapterCallback {

    public final FileLoader owner;

    public FileSortCallback(FileLoader owner, RecyclerView.Adapter adapter) {
        super(adapter);
        this.owner = owner;
    }

    public boolean sameFile(File o1, File o2) {
        // Matches on absolute path and on being a regular file, so a file replaced by a folder of
        // the same name counts as a different item.
        return (o1.getAbsolutePath().equals(o2.getAbsolutePath()) && (o1.isFile() == o2.isFile()));
    }

    @Override
    public boolean areContentsTheSame(Object item1, Object item2) {
        return sameFile((File)item1, (File)item2);
    }

    @Override
    public boolean areItemsTheSame(Object item1, Object item2) {
        return sameFile((File)item1, (File)item2);
    }

    @Override
    public int compare(Object item1, Object item2) {
        return owner.fragment.compareFiles((File)item1, (File)item2);
    }
}
