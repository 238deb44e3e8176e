/*
 * Adapter for the browser list: row 0 is the parent-directory row and row n shows items.get(n -
 * 1), so 3 items give 4 rows. The source is cast to FileBrowserBase, which creates the holders and
 * binds the rows; isCheckable selects view type 2 (checkable layout) over 1 (plain directory
 * layout).
 */
package app.filebrowser;

import androidx.recyclerview.widget.SortedList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsabex.ugvassistant.R;

public class FileListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ItemSource<T> source;
    public SortedList<T> items = null;

    public FileListAdapter(ItemSource<T> source) {
        this.source = source;
    }

    @Override
    public int getItemCount() {
        // No rows, not even the parent row, until a sorted list is set.
        return (items == null) ? 0 : (items.size() + 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder res;
        // source must be a FileBrowserBase, or this cast throws ClassCastException.
        FileBrowserBase<T> owner = (FileBrowserBase<T>)source;
        switch (viewType) {
            case 0:
                res = owner.new ParentItemHolder(LayoutInflater.from(owner.getActivity()).inflate(R.layout.browser_listitem_dir, parent, false));
                break;
            case 1:
            default:
                res = owner.new DirItemHolder(LayoutInflater.from(owner.getActivity()).inflate(R.layout.browser_listitem_dir, parent, false));
                break;
            case 2:
                res = owner.new CheckableItemHolder(LayoutInflater.from(owner.getActivity()).inflate(R.layout.browser_listitem_checkable, parent, false));
                break;
        }
        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (position == 0) {
            ((FileBrowserBase<T>)source).bindParentItem((FileBrowserBase.ParentItemHolder)viewHolder);
        }
        else {
            // Types 1 and 2 are both bound as DirItemHolder, so CheckableItemHolder must be
            // castable to it.
            final int posIndex = position - 1;
            ((FileBrowserBase<T>)source).bindDirItem((FileBrowserBase.DirItemHolder)viewHolder, posIndex, items.get(posIndex));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : (((FileBrowserBase<T>)source).isCheckable(items.get(position - 1)) ? 2 : 1);
    }
}
