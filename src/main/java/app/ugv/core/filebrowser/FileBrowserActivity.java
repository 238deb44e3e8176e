/*
 * Abstract picker host: subclasses only build the fragment in createFragment. This class reads the
 * options from the launching intent, attaches the fragment once, and turns BrowserCallback events
 * into activity results that end the activity.
 */
package app.ugv.core.filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.filebrowser.FileBrowserBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker activity: builds its browser fragment from the intent extras and returns the pick. A
 * single pick comes back as the data URI; a multiple pick sets EXTRA_ALLOW_MULTIPLE and lists the
 * URIs under EXTRA_PATHS. Nothing picked gives RESULT_CANCELED.
 */
public abstract class FileBrowserActivity<T> extends AppCompatActivity implements FileBrowserBase.BrowserCallback {

    public static final String EXTRA_START_PATH = "infocomltdfpicker.intent.START_PATH";
    public static final String EXTRA_MODE = "infocomltdfpicker.intent.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "infocomltdfpicker.intent.ALLOW_CREATE_DIR";
    /**
     * The platform key, used both to ask for a multiple pick and to mark a multiple result.
     */
    public static final String EXTRA_ALLOW_MULTIPLE = Intent.EXTRA_ALLOW_MULTIPLE;
    public static final String EXTRA_ALLOW_EXISTING_FILE = "infocomltdfpicker.intent.ALLOW_EXISTING_FILE";
    public static final String EXTRA_SINGLE_CLICK = "infocomltdfpicker.intent.SINGLE_CLICK";
    public static final String EXTRA_PATHS = "infocomltdfpicker.intent.PATHS";

    /**
     * Lets onCreate find the fragment restored after recreation.
     */
    public static final String TAG = "filebrowser_fragment";

    public abstract FileBrowserBase<T> createFragment(String startPath, int dialogType, boolean allowMultiple,
                                                      boolean allowCreate, boolean allowExistingFile, boolean singleClick);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving by Back, or any finish without a pick, reports a cancel.
        setResult(RESULT_CANCELED);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has restored the tagged fragment, and adding
        // another would stack two browsers.
        if (fm.findFragmentByTag(TAG) == null) {
            Intent intent = getIntent();
            // Missing extras give file mode, single pick, no folder creation, existing files
            // allowed and no single-click pick; a missing start path is passed as null.
            FileBrowserBase<T> fragment = createFragment(intent.getStringExtra(EXTRA_START_PATH),
                    intent.getIntExtra(EXTRA_MODE, FileBrowserBase.MODE_FILE),
                    intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, true),
                    intent.getBooleanExtra(EXTRA_SINGLE_CLICK, false));
            // The fragment fills the content area; no layout is set for the activity.
            fm.beginTransaction().replace(android.R.id.content, fragment, TAG).commit();
        }
    }

    @Override
    public void onPicked(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onPickedMultiple(List<Uri> uris) {
        // Sent as strings because the extra holds an ArrayList of String; the receiver parses them
        // back into URIs.
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            paths.add(uri.toString());
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_ALLOW_MULTIPLE, true);
        data.putStringArrayListExtra(EXTRA_PATHS, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onComplete() {
        // Sets the same result as the default, then closes.
        setResult(RESULT_CANCELED);
        finish();
    }
}
