/*
 * Gives FileBrowserBase its java.io.File operations, rooted at "/": paths, names, parents,
 * directory tests, content URIs, sorting and a FileLoader for the current directory. Storage
 * access uses WRITE_EXTERNAL_STORAGE: handlePermission stores the target in pendingFile before
 * asking, and onRequestPermissionsResult opens it on a grant or calls the base callback's
 * onComplete on a denial. createFolder makes a folder inside currentDir and opens it.
 */
package app.filebrowser;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.SortedList;

import com.lorsabex.ugvassistant.R;

import java.io.File;

/** Fragment for browsing the file system
 * */
public class FileBrowserFragment extends FileBrowserBase<File> {

    public boolean permissionRequested = false;
    public File pendingFile = null;

    public String getItemPath(Object item) {
        return ((File)item).getPath();
    }

    public String getItemName(Object item) {
        return ((File)item).getName();
    }

    public Object getItemParent(Object item) {
        File file = (File)item;
        // Example: /sdcard/DCIM gives /sdcard, while "/" and any file without a parent return
        // themselves, so going up stops at the root.
        return file.getPath().equals(getRootDir().getPath()) ? file : ((file.getParentFile() != null) ? file.getParentFile() : file);
    }

    public boolean isItemDirectory(Object item) {
        return ((File)item).isDirectory();
    }

    /** The FileProvider with authority "<package>.provider" maps the file to a content URI. */
    public Uri getItemUri(Object obj) {
        File file = (File)obj;
        return FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
    }

    public File getRootDir() {
        return new File("/");
    }

    public File getPath(String path) {
        return new File(path);
    }

    public Loader<SortedList<File>> getLoader() {
        return new FileLoader(this, getContext());
    }

    /**
     * dir is not consulted; the answer is the app-wide permission state.
     */
    public boolean hasPermission(File dir) {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for storage access; a grant opens pendingFile. */
    public void handlePermission(File dir) {
        pendingFile = dir;
        // Request code 1; onRequestPermissionsResult does not check requestCode.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Directories come before files, then names compare ignoring case: a folder "z" precedes a
     * file "a.txt", and "Music" and "music" compare as 0.
     */
    public int compareFiles(File f1, File f2) {
        if (f1.isDirectory() && !f2.isDirectory()) {
            return -1;
        }
        else if (f2.isDirectory() && !f1.isDirectory()) {
            return 1;
        }
        return f1.getName().compareToIgnoreCase(f2.getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean denied = false;
        // An empty permissions array counts as a denial, with no toast.
        if (permissions.length == 0) {
            denied = true;
        }
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingFile != null) {
                navigateTo(pendingFile);
            }
        }
        else {
            Toast.makeText(getContext(), R.string.browser_permission_external_write_denied, Toast.LENGTH_SHORT).show();
            denied = true;
        }
        if (denied && (callback != null)) {
            callback.onComplete();
        }
    }

    public void createFolder(String name) {
        File dir = new File(currentDir, name);
        // mkdir creates one level only and returns false if the folder exists or its parent is
        // missing; then only a toast is shown.
        if (dir.mkdir()) {
            navigateTo(dir);
        }
        else {
            Toast.makeText(getActivity(), R.string.browser_create_folder_error, Toast.LENGTH_SHORT).show();
        }
    }

}
