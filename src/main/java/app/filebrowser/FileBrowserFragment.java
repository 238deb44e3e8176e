package app.filebrowser;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorsabex.ugvassistant.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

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
        // Root and parentless files return themselves, so going up from the top stays put.
        return file.getPath().equals(getRootDir().getPath()) ? file : ((file.getParentFile() != null) ? file.getParentFile() : file);
    }

    public boolean isItemDirectory(Object item) {
        return ((File)item).isDirectory();
    }

    /**
     * Builds a content URI the way the FileProvider with authority "<package>.provider" maps
     * paths: canonical path, then the most specific configured root, then the rest of the path
     * under that root's name.
     */
    public Uri getItemUri(Object obj) {
        File file = (File)obj;
        FileProvider.b_2 info = (FileProvider.b_2)FileProvider.a(l(), l().getApplicationContext().getPackageName() + ".provider");
        // most inner mapped dir for file
        String canonical;
        try {
            // The canonical form resolves links and ".." so it can be matched against the root
            // paths.
            canonical = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        Map.Entry<String, File> mostInner = null;
        for (Map.Entry<String, File> root : info.b_4.entrySet()) {
            String rootPath = root.getValue().getPath();
            // This is a string prefix match, and the longest matching root wins.
            if (canonical.startsWith(rootPath) && ((mostInner == null) || (rootPath.length() > mostInner.getValue().getPath().length()))) {
                mostInner = root;
            }
        }
        if (mostInner == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + canonical);
        }

        // Convert only most inner mapped dir to path of content URI
        String rootPath = mostInner.getValue().getPath();
        String name = canonical.substring(rootPath.endsWith("/") ? rootPath.length() : (rootPath.length() + 1));
        // The slash stays unencoded so subdirectories remain separate path segments.
        String path = Uri.encode(mostInner.getKey()) + '/' + Uri.encode(name, "/");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(info.a).encodedPath(path).build();
    }

    public File getRootDir() {
        return new File("/");
    }

    /**
     * Directories sort before files, and within each group names compare ignoring case.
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
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        boolean denied = false;
        // An empty result array means the request was interrupted, which is treated as a denial.
        if (permissions.length == 0) {
            denied = true;
        }
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingFile != null) {
                navigateTo(pendingFile);
            }
        }
        else {
            Toast.makeText(l(), R.string.browser_permission_external_write_denied, Toast.LENGTH_SHORT).show();
            denied = true;
        }
        // callback is notified only on denial; on a grant, pendingFile is opened instead.
        if (denied && (callback != null)) {
            callback.onComplete();
        }
    }

    public void createFolder(String name) {
        File dir = new File(currentDir, name);
        // mkdir creates a single level and fails if the name already exists.
        if (dir.mkdir()) {
            navigateTo(dir);
        }
        else {
            Toast.makeText(h(), R.string.browser_create_folder_error, Toast.LENGTH_SHORT).show();
        }
    }

}
