/*
 * Abstract picker fragment that works with any kind of storage: subclasses supply paths, names,
 * parents, URIs, the loader and permission handling, and this class drives navigation, checking
 * and the final pick. Arguments are read in onCreate. The first folder opens in onViewCreated,
 * once the adapter and path view exist. navigateTo restarts loader 0, and onLoadFinished pushes
 * that result into the adapter. The inner holders share currentDir and checkedItems with the
 * fragment, and the OK button turns them into URIs for the BrowserCallback.
 */
package app.filebrowser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.lorsabex.ugvassistant.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Browser fragment: lists the current directory below a parent entry, opens folders on click,
 * creates folders and hands the pick to the hosting activity's callback. The arguments are the
 * KEY_* entries FolderBrowserActivity writes.
 */
public abstract class FileBrowserBase<T> extends Fragment
        implements ItemSource<T>, LoaderManager.LoaderCallbacks<SortedList<T>>, NewFolderDialog.NewFolderListener {

    /**
     * Selection modes: they decide what isCheckable allows and what OK returns.
     */
    public static final int MODE_FILE = 0;
    public static final int MODE_DIR = 1;
    public static final int MODE_FILE_AND_DIR = 2;

    /** Implemented by the hosting activity. */
    public interface BrowserCallback {
        void onPicked(Uri uri);

        void onPickedMultiple(List<Uri> uris);

        /** The browser closes without a pick. */
        void onComplete();
    }

    /**
     * Set in onAttach only when the host implements BrowserCallback; while it is null, Cancel, OK
     * and single-click picks do nothing.
     */
    public BrowserCallback callback = null;
    /**
     * Null until a start path, a saved path or the root fallback in onViewCreated fills it.
     */
    public T currentDir = null;
    public int mode = MODE_DIR;
    public boolean allowCreateDir = false;
    public boolean allowMultiple = false;
    public boolean singleClick = false;
    /**
     * Items picked in the current folder, cleared on every navigation; membership relies on the
     * equals and hashCode of T.
     */
    public final HashSet<T> checkedItems = new HashSet<>();
    public FileListAdapter<T> adapter = null;
    public TextView currentDirView = null;

    public abstract String getItemPath(Object item);

    public abstract String getItemName(Object item);

    public abstract Object getItemParent(Object item);

    public abstract boolean isItemDirectory(Object item);

    public abstract Uri getItemUri(Object item);

    public abstract T getRootDir();

    public abstract T getPath(String path);

    public abstract Loader<SortedList<T>> getLoader();

    public abstract boolean hasPermission(T dir);

    public abstract void handlePermission(T dir);

    public abstract void createFolder(String name);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BrowserCallback) {
            callback = (BrowserCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // When an argument is absent the field default stands, so mode stays MODE_DIR.
            mode = args.getInt("KEY_MODE", mode);
            allowCreateDir = args.getBoolean("KEY_ALLOW_DIR_CREATE", false);
            allowMultiple = args.getBoolean("KEY_ALLOW_MULTIPLE", false);
            singleClick = args.getBoolean("KEY_SINGLE_CLICK", false);
            String startPath = args.getString("KEY_START_PATH");
            if (startPath != null) {
                currentDir = getPath(startPath);
            }
        }
        // Runs after the arguments, so a recreated fragment reopens the folder being browsed
        // rather than the start path.
        if (savedInstanceState != null && savedInstanceState.getString("KEY_CURRENT_PATH") != null) {
            currentDir = getPath(savedInstanceState.getString("KEY_CURRENT_PATH"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDir != null) {
            // Stored as a path string; getPath turns it back into a T in onCreate.
            outState.putString("KEY_CURRENT_PATH", getItemPath(currentDir));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.browser_picker_toolbar);
        if (allowCreateDir) {
            toolbar.getMenu().add(0, R.id.browser_action_createdir, 0, R.string.browser_new_folder)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Any toolbar menu click opens the new-folder dialog, since the listener ignores which
            // item was pressed.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showNewFolderDialog();
                    return true;
                }
            });
        }
        currentDirView = view.findViewById(R.id.browser_current_dir);
        RecyclerView list = view.findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets this fragment as its source; its items stay unset until the first load
        // finishes.
        adapter = new FileListAdapter<>(this);
        list.setAdapter(adapter);
        view.findViewById(R.id.browser_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        view.findViewById(R.id.browser_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here rather than in onCreate because onLoadFinished writes to adapter and
        // currentDirView, which onCreateView creates.
        navigateTo((currentDir == null) ? getRootDir() : currentDir);
    }

    public void showNewFolderDialog() {
        FolderNameValidator dialog = new FolderNameValidator();
        dialog.listener = this;
        dialog.show(getParentFragmentManager(), "new_folder");
    }

    /** Opens a directory, asking for storage access first when it is missing. */
    public void navigateTo(T dir) {
        // Without access, currentDir, the checks and the list stay as they were; handlePermission
        // decides what follows.
        if (!hasPermission(dir)) {
            handlePermission(dir);
            return;
        }
        currentDir = dir;
        // Without this, checks from the folder being left would still be returned by OK.
        checkedItems.clear();
        // restartLoader drops any earlier loader 0, so onCreateLoader asks getLoader for a fresh
        // one and its result arrives in onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    public void onClickOk() {
        if (callback == null) {
            return;
        }
        // URIs follow HashSet order, not list order; in MODE_FILE or MODE_FILE_AND_DIR an empty
        // selection is still sent as an empty list.
        if (allowMultiple) {
            List<Uri> uris = new ArrayList<>();
            for (T item : checkedItems) {
                uris.add(getItemUri(item));
            }
            // A folder pick with nothing checked returns the current folder.
            if (uris.isEmpty() && mode == MODE_DIR) {
                uris.add(getItemUri(currentDir));
            }
            callback.onPickedMultiple(uris);
        } else if (mode == MODE_DIR) {
            callback.onPicked(getItemUri(currentDir));
        } else if (checkedItems.size() == 1) {
            callback.onPicked(getItemUri(checkedItems.iterator().next()));
        }
    }

    public boolean isCheckable(T item) {
        // Example: a single MODE_FILE_AND_DIR pick checks files but not folders, and a single
        // MODE_DIR pick checks nothing, so OK returns currentDir.
        if (isItemDirectory(item)) {
            return allowMultiple && (mode == MODE_DIR || mode == MODE_FILE_AND_DIR);
        }
        return mode != MODE_DIR;
    }

    public void bindParentItem(ParentItemHolder holder) {
        holder.text.setText("..");
    }

    public void bindDirItem(DirItemHolder holder, int position, T item) {
        holder.item = item;
        // INVISIBLE rather than GONE keeps the icon's space, so file and folder names line up.
        holder.icon.setVisibility(isItemDirectory(item) ? View.VISIBLE : View.INVISIBLE);
        holder.text.setText(getItemName(item));
        // Holders are reused, so the box is set on every bind to match checkedItems.
        if (holder instanceof CheckableItemHolder) {
            ((CheckableItemHolder) holder).checkBox.setChecked(checkedItems.contains(item));
        }
    }

    @Override
    public Loader<SortedList<T>> onCreateLoader(int id, Bundle args) {
        return getLoader();
    }

    @Override
    public void onLoadFinished(Loader<SortedList<T>> loader, SortedList<T> data) {
        adapter.items = data;
        adapter.notifyDataSetChanged();
        // The header changes only when the new folder's entries arrive, so it never names a folder
        // whose list is not yet shown.
        currentDirView.setText(getItemPath(currentDir));
    }

    @Override
    public void onLoaderReset(Loader<SortedList<T>> loader) {
        adapter.items = null;
        adapter.notifyDataSetChanged();
    }

    /** Row 0: goes up one level. */
    public class ParentItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView text;

        public ParentItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            text = itemView.findViewById(android.R.id.text1);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            // Goes through navigateTo, so access to the parent is checked too; the cast is
            // unchecked because getItemParent returns Object.
            navigateTo((T) getItemParent(currentDir));
        }
    }

    /** A listed entry; a click opens a folder. */
    public class DirItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView icon;
        public final TextView text;
        /**
         * Reassigned by bindDirItem each time the holder is reused.
         */
        public T item;

        public DirItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = itemView.findViewById(R.id.item_icon);
            text = itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void onClick(View v) {
            // In a plain holder a click on a file does nothing.
            if (isItemDirectory(item)) {
                navigateTo(item);
            }
        }
    }

    /** An entry that can be checked; a click opens a folder or toggles a file. */
    public class CheckableItemHolder extends DirItemHolder {
        public final CheckBox checkBox;

        public CheckableItemHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            // The box toggles directly and skips the navigation and single-click pick in onClick,
            // which is how a folder gets checked.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (isItemDirectory(item)) {
                navigateTo(item);
            } else if (singleClick && callback != null) {
                callback.onPicked(getItemUri(item));
            } else {
                toggle();
            }
        }

        public void toggle() {
            if (checkedItems.contains(item)) {
                checkedItems.remove(item);
            } else {
                // A single pick keeps one item checked.
                if (!allowMultiple) {
                    checkedItems.clear();
                }
                checkedItems.add(item);
            }
            // The whole list rebinds, because clearing in a single pick unchecks a row other than
            // this one.
            adapter.notifyDataSetChanged();
        }
    }
}
