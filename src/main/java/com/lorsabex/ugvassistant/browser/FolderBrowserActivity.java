/*
 * Builds the file browser fragment for this activity. It packs the caller's options into the
 * fragment's argument bundle under string keys, after defaulting the start path and refusing
 * option combinations that cannot be used together.
 */
package com.lorsabex.ugvassistant.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;

import app.ugv.core.filebrowser.FileBrowserActivity;
import app.filebrowser.FileBrowserBase;
import app.filebrowser.FileBrowserFragment;

import java.io.File;

@SuppressLint("Registered")
public class FolderBrowserActivity extends FileBrowserActivity<File> {
    @Override
    public FileBrowserBase<File> createFragment(String startPath,
                                                int dialogType,
                                                boolean allowMultiple,
                                                boolean allowCreate,
                                                boolean allowExistingFile,
                                                boolean singleClick) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        // A null start path falls back to the external storage root, so KEY_START_PATH is always
        // written below.
        if (startPath == null)
            startPath = Environment.getExternalStorageDirectory().getPath();

        // Multiple selection is refused both with mode 3 and with single-click selection; each
        // case throws IllegalArgumentException with an empty message.
        if (dialogType == 3 && allowMultiple)
            throw new IllegalArgumentException("");
        if (singleClick && allowMultiple)
            throw new IllegalArgumentException("");

        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        if (startPath != null)
            args.putString("KEY_START_PATH", startPath);
        args.putBoolean("KEY_ALLOW_DIR_CREATE", allowCreate);
        args.putBoolean("KEY_ALLOW_MULTIPLE", allowMultiple);
        // allowExistingFile is stored under the existing-file key.
        args.putBoolean("KEY_ALLOW_EXISTING_FILE", allowExistingFile);
        args.putBoolean("KEY_SINGLE_CLICK", singleClick);
        // The mode is stored as the raw dialogType integer without any range check.
        args.putInt("KEY_MODE", dialogType);
        fragment.setArguments(args);
        return fragment;
    }
}
