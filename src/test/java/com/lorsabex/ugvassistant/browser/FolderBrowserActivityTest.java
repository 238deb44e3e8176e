/*
 * Drives the record-path preference end to end under Robolectric, from the settings screen through
 * FolderBrowserActivity and back. A click on the preference must start the browser for a result,
 * and the browser is then built from the very intent the settings activity sent. The test waits
 * for the browser's current-folder label to show the storage root. It tries the new-folder dialog
 * with a name holding a slash and with one that already exists, then creates a folder and confirms
 * it. Finally it feeds the browser's result intent back to the settings activity. Each test is
 * bracketed by Host.prefs in setUp and Host.reset in tearDown.
 */
package com.lorsabex.ugvassistant.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.SettingsFragment;
import app.util.Preferences;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class FolderBrowserActivityTest {

    @Before
    public void setUp() {
        Host.prefs();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** Whether the browser shows the folder, as it does once its loader has listed it. */
    private static boolean shows(Activity browser, File dir) {
        // Compares the label's text with dir.getPath(), not a canonical path, so dir must be given
        // in the form the browser prints; callers pass this as the condition of Host.await with a
        // time limit.
        return dir.getPath().equals(((TextView) browser.findViewById(R.id.browser_current_dir)).getText().toString());
    }

    private static AlertDialog newFolder(Activity browser, String name) {
        // Opens the create-folder dialog and types the name without confirming, so a caller can
        // check the positive button's state before clicking it; Host.idle runs first so
        // getLatestDialog picks up the dialog this click opened.
        browser.findViewById(R.id.browser_action_createdir).performClick();
        Host.idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        return dialog;
    }

    @Test
    public void aFolderPickedInTheBrowserBecomesTheRecordPath() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // mkdir must succeed, so the root starts without Movies; the folder exists only so that
        // the name "Movies" is later refused as an existing one.
        assertTrue(new File(root, "Movies").mkdir());
        SettingsFragment settings = Host.openSettings(null);
        Activity settingsActivity = settings.requireActivity();
        settings.findPreference("prefRecordPath").performClick();
        // The request is kept because its intent serves twice: it builds the browser, and it is
        // handed back with receiveResult at the end.
        ShadowActivity.IntentForResult request = shadowOf(settingsActivity).getNextStartedActivityForResult();
        assertEquals(FolderBrowserActivity.class.getName(), request.intent.getComponent().getClassName());

        Activity browser = Robolectric.buildActivity(FolderBrowserActivity.class, request.intent).setup().get();
        assertTrue(Host.await(() -> shows(browser, root), 3000));
        RecyclerView list = browser.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getItemCount() >= 2);

        // a name with a slash cannot be confirmed; an existing one is refused
        AlertDialog dialog = newFolder(browser, "a/b");
        // A name with a slash leaves the positive button disabled before any click.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Movies");
        // "Movies" passes the name check but already exists, so the click ends in the
        // create-folder error toast instead of a new folder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        assertEquals(browser.getString(R.string.browser_create_folder_error), ShadowToast.getTextOfLatestToast());

        dialog = newFolder(browser, "Trips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File trips = new File(root, "Trips");
        // Once Trips is made the browser moves into it, which is why shows(browser, trips) must
        // become true.
        assertTrue(Host.await(() -> shows(browser, trips), 3000));
        assertTrue(trips.isDirectory());

        browser.findViewById(R.id.browser_button_ok).performClick();
        assertTrue(browser.isFinishing());
        // Robolectric does not deliver the result by itself, so the browser's result intent is
        // passed to the settings activity by hand.
        shadowOf(settingsActivity).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(browser).getResultIntent());
        // The picked folder is not stored as is: the expected path is the canonical path of Trips
        // plus a "UGV Videos" folder, for example <canonical root>/Trips/UGV Videos. It must show
        // as the summary, be returned by getRecordDir and exist on disk.
        String path = trips.getCanonicalPath() + File.separator + "UGV Videos";
        assertEquals(path, settings.findPreference("prefRecordPath").getSummary().toString());
        assertEquals(path, Preferences.getRecordDir());
        assertTrue(new File(path).isDirectory());
    }
}
