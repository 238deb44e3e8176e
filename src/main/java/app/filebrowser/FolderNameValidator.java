package app.filebrowser;

import android.text.TextUtils;

/**
 * NewFolderDialog implementation specific to file system dialogs
 */
public class FolderNameValidator extends NewFolderDialog {
    @Override
    public boolean isValidName(String name) {
        // Rejects empty names, any slash, and the "." and ".." entries.
        return !TextUtils.isEmpty(name) && !name.contains("/") && !name.equals(".") && !name.equals("..");
    }
}
