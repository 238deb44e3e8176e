/*
 * Exercises the settings screen under Robolectric by clicking preferences, answering their dialogs
 * and then checking what Preferences stores and which summaries, toasts and intents follow. The
 * click helper opens a preference's dialog and returns it, and ok presses that dialog's positive
 * button. Both then let pending work run for 200 ms through Host.idle, so the assertions that
 * follow see the stored value. setUp prepares the preferences before each test, and tearDown
 * resets Host's statics so that values stored by one test do not carry into the next.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.ui.fade.WarningSoundDialogFragment;
import app.util.Preferences;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class SettingsFragmentTest {

    @Before
    public void setUp() {
        Host.prefs();
    }

    /**
     * Host.reset runs after every test, including one that failed, so the statics set here never
     * leak into another test class.
     */
    @After
    public void tearDown() {
        Host.reset();
    }

    /** Clicks the preference and returns the dialog it opens. */
    static AlertDialog click(SettingsFragment settings, String key) {
        // An unknown key makes findPreference return null, and this line then throws.
        settings.findPreference(key).performClick();
        Host.idle(200);
        // getLatestDialog gives the last dialog shown. If the click opened no dialog, this may
        // return an older one, and the cast fails if that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the dialog's positive button so that the preference stores the dialog's value, then
     * idles 200 ms so that the summary and stored value are updated before any assertion.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
    }

    @Test
    public void aValueTypedInTheSettingsTakesEffectOnTheMainScreen() {
        // The stored default of 110 cm shows up here as 1100.0, so baseHeight holds ten times the
        // value in centimetres: the 250 typed below becomes 2500.0.
        MainActivity main = Host.startMain(true).get();
        assertEquals(1100.0, main.controller.baseHeight, 0);
        main.findViewById(R.id.settingsButton).performClick();
        // The intent that MainActivity fired for the settings button is handed to
        // Host.openSettings, which builds the settings screen from it.
        SettingsFragment settings = Host.openSettings(shadowOf(main).getNextStartedActivity());

        // the list shows with its summaries
        assertEquals("110 cm", settings.findPreference("prefCameraHeight").getSummary().toString());
        AlertDialog dialog = click(settings, "prefCameraHeight");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("250");
        ok(dialog);
        assertEquals(250, Preferences.getCameraHeight());
        assertEquals("250 cm", settings.findPreference("prefCameraHeight").getSummary().toString());

        // Going back makes the settings activity start an intent for the main screen. That intent
        // is captured and used to rebuild MainActivity, after binding the services again.
        settings.requireActivity().onBackPressed();
        Intent back = shadowOf(settings.requireActivity()).getNextStartedActivity();
        Host.bindServices();
        main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // The surface must become available before the controller's baseHeight reflects the new
        // stored height.
        Host.surfaceAvailable(main);
        assertEquals(2500.0, main.controller.baseHeight, 0);
    }

    @Test
    public void theOwnDialogsStoreTheirChoicesAndTheWarningSoundPlaysItsPreview() {
        // A null intent opens the settings directly, without first going through the main screen.
        SettingsFragment settings = Host.openSettings(null);

        AlertDialog dialog = click(settings, "prefSafeZoneSound");
        // Tapping row 3 starts the preview at once, before OK is pressed, which is why the player
        // is checked between the tap and the confirmation.
        shadowOf(dialog.getListView()).performItemClick(3);
        // The dialog fragment is found under the tag that the androidx preference library uses for
        // the dialogs it shows.
        WarningSoundDialogFragment sound = (WarningSoundDialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertTrue(sound.player.isPlaying());
        ok(dialog);
        // The tapped row index, 3, is what gets stored.
        assertEquals(3, Preferences.getSafeZoneSound());

        dialog = click(settings, "prefEncode");
        // In this multi-choice dialog, tapping row 1 toggles that row, and the three flags
        // asserted below are the stored state after confirming.
        shadowOf(dialog.getListView()).performItemClick(1);
        ok(dialog);
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(Preferences.isEnTime(), Preferences.isEnSpeed(), Preferences.isEnLoc()));

        dialog = click(settings, "prefSounds");
        shadowOf(dialog.getListView()).performItemClick(2);
        ok(dialog);
        assertEquals(Arrays.asList(true, true, false),
                Arrays.asList(Preferences.isSoundVehicle(), Preferences.isSoundSign(), Preferences.isSoundLane()));

        // the overlays to record: at least one must stay ticked
        dialog = click(settings, "prefARElements");
        // Tapping each of the three rows once unticks all of them in the dialog.
        for (int i = 0; i < 3; i++) {
            shadowOf(dialog.getListView()).performItemClick(i);
        }
        ok(dialog);
        // Confirming with nothing ticked is refused: the toast appears and the three stored flags
        // below stay on.
        assertEquals(settings.getString(R.string.at_least_one_item), ShadowToast.getTextOfLatestToast());
        assertTrue(Preferences.isARVehicle() && Preferences.isARrSign() && Preferences.isARLane());
        // In the reopened dialog, unticking only the first row leaves two ticked, so the change is
        // accepted.
        dialog = click(settings, "prefARElements");
        shadowOf(dialog.getListView()).performItemClick(0);
        ok(dialog);
        assertFalse(Preferences.isARVehicle());
        assertTrue(Preferences.isARrSign() && Preferences.isARLane());
    }

    @Test
    public void theResolutionListComesFromTheCameraAndTheLinksOpenWhatTheyOpen() {
        SettingsFragment settings = Host.openSettings(null);
        ListPreference resolution = (ListPreference) settings.findPreference("prefRecordRes");
        AlertDialog dialog = click(settings, "prefRecordRes");
        // The entries are read after the click has opened the dialog, and they list exactly the
        // two sizes of the camera used in the test.
        assertEquals(Arrays.asList("320x240", "640x480"), Arrays.asList(resolution.getEntries()));
        // A list preference stores its value as soon as a row is tapped, with no OK button, so
        // only an idle is needed before the value and summary can be checked.
        shadowOf(dialog.getListView()).performItemClick(1);
        Host.idle(200);
        assertEquals("640x480", Preferences.getRecordRes());
        assertEquals("640x480", resolution.getSummary().toString());

        dialog = click(settings, "prefPrivatePrivacy");
        // The privacy dialog uses its own layout, and its title is found by R.id.title rather than
        // by the dialog's own title.
        assertEquals(settings.getString(R.string.private_policy),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        settings.findPreference("prefFeedback").performClick();
        Intent chooser = shadowOf(settings.requireActivity()).getNextStartedActivity();
        // Feedback starts a chooser, and the actual mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + settings.getString(R.string.email_address), mail.getDataString());

        settings.findPreference("prefShare").performClick();
        chooser = shadowOf(settings.requireActivity()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the app's store id query.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.lorsabex.ugvassistant"));

        // the rate entry is shown disabled; its listener opens the store page
        Preference rate = settings.findPreference("prefRate");
        // Because the preference is disabled, performClick would do nothing. Its listener is
        // therefore called directly to reach the store intent.
        rate.getOnPreferenceClickListener().onPreferenceClick(rate);
        assertEquals("market://details?id=com.lorsabex.ugvassistant",
                shadowOf(settings.requireActivity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theRecordPathRules() throws Exception {
        SettingsFragment settings = Host.openSettings(null);
        String ext = Environment.getExternalStorageDirectory().getPath();
        // The picked folder is written and expected in canonical form, while the default folder
        // checked later is built from the uncanonicalised ext.
        String root = new File(ext).getCanonicalPath();
        String base = "content://com.lorsabex.ugvassistant.provider/";
        // a folder already named for the videos is kept as it is; a multiple pick uses the first
        Intent picked = new Intent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putStringArrayListExtra("infocomltdfpicker.intent.PATHS", new ArrayList<>(Arrays.asList(
                        base + "root" + Uri.encode(root + "/DCIM/UGV Videos", "/"), base + "root/tmp")));
        // Request code 3 is the one the fragment handles as a folder pick.
        settings.onActivityResult(3, Activity.RESULT_OK, picked);
        // The first path already ends in "UGV Videos", so it is stored unchanged.
        assertEquals(root + "/DCIM/UGV Videos", Preferences.getPrefString("prefRecordPath", null));
        try {
            // A URI under the "files" mapping instead of "root" is rejected with
            // IllegalArgumentException.
            settings.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse(base + "files/DCIM")));
            fail();
        } catch (IllegalArgumentException expected) {
            // only the root mapping is accepted
        }
        // DCIM does not exist, so its subfolder cannot be made: the default folder is used
        assertEquals(ext + "/UGV Videos", Preferences.getRecordDir());
        // a folder without the name gets it, and the recordings there move along
        File old = new File(ext, "Old");
        // Both calls must succeed, so the folder and one recording exist before the path is
        // changed.
        assertTrue(old.mkdir() && new File(old, "Camrecord 1.mp4").createNewFile());
        // setRecordPath appends "UGV Videos" to a folder that lacks it.
        Preferences.setRecordPath(old.getPath());
        assertEquals(old.getPath() + "/UGV Videos", Preferences.getRecordDir());
        // The recording is moved in the background, so the test polls for up to 4 seconds for it
        // to appear in the new subfolder.
        assertTrue(Host.await(new File(old, "UGV Videos/Camrecord 1.mp4")::exists, 4000));
    }

    @Test
    public void theValueListenersRefuseWhatIsOutOfRange() {
        SettingsFragment settings = Host.openSettings(null);
        // Each row lists the key, then the values that must be refused, then the last value, which
        // must be accepted.
        String[][] cases = {
                // key, refused values..., accepted value
                {"prefCameraHeight", "79", "401", "x", "80"},
                {"prefCarWidth", "139", "251", "250"},
                {"prefFragmentLength", "0", "61", "60"},
                {"prefRecordMinCardSize", "0", "100001", "100000"},
                {"prefRecordMaxSec", "0", "25", "24"},
                {"prefRecordMaxSize", "0", "100001", "1"},
                {"prefVideoCount", "0", "100001", "1"},
                {"prefVideoSpace", "0", "10001", "10000"},
        };
        for (String[] c : cases) {
            Preference preference = settings.findPreference(c[0]);
            // The loop skips index 0, the key, and the last index, the accepted value.
            for (int i = 1; i < c.length - 1; i++) {
                // callChangeListener only asks the preference's listener for its verdict. It
                // stores nothing itself, so the rows do not affect one another.
                assertFalse(c[0] + " " + c[i], preference.callChangeListener(c[i]));
            }
            assertTrue(c[0], preference.callChangeListener(c[c.length - 1]));
        }
        // The latest toast comes from the last refused value, "10001" for prefVideoSpace, whose
        // range is 1 to 10000.
        assertEquals(settings.getString(R.string.value_should_in_range, 1, 10000),
                ShadowToast.getTextOfLatestToast());
        // The summary shows 10000 although callChangeListener persists nothing, so the listener
        // must update the summary itself when it accepts a value.
        assertTrue(settings.findPreference("prefVideoSpace").getSummary().toString().startsWith("10000"));
    }
}
