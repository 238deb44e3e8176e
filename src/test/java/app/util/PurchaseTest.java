package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.settings.SettingsFragment;

import com.lorsabex.ugvassistant.GpsOverlayScreen;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class PurchaseTest {

    @Before
    public void setUp() {
        Host.prefs();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** The main screen once its purchase check has answered. */
    private static MainActivity start(String... purchased) throws InterruptedException {
        MainActivity main = Host.startMain(true, purchased).get();
        GpsOverlayScreen.awaitPurchases(main.settingsHelper);
        return main;
    }

    /** Opens the settings from the main screen and lets their purchase check answer. */
    private static SettingsFragment openSettings(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.settingsButton).performClick();
        SettingsFragment settings = Host.openSettings(shadowOf(main).getNextStartedActivity());
        GpsOverlayScreen.awaitPurchases(SettingsFragment.getRecorder(settings));
        return settings;
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    @Test
    public void donateListsTheUnpaidItemsAndPurchasesStayUnpaid() throws Exception {
        SettingsFragment settings = openSettings(start());
        assertFalse(AppUtils.enabled);
        assertEquals(settings.getString(R.string.remove_logo_sum) + " - 2.00 EUR",
                settings.findPreference("prefRemoveLogo").getSummary().toString());

        settings.findPreference("prefDonate").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Donate 1.00 EUR", "Donate 2.00 EUR", "Donate 3.00 EUR",
                "Donate 4.00 EUR", "Donate 5.00 EUR", "Donate 9.50 EUR"), items(dialog));
        shadowOf(dialog.getListView()).performItemClick(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the next purchase waits until this one's job is over
        Purchase purchase = SettingsFragment.getRecorder(settings);
        assertTrue(Host.await(() -> Host.billing.purchaseAttempts.size() == 1
                && !AppUtils.isReady(ReflectionHelpers.getField(purchase, "purchaseJob")), 3000));
        settings.findPreference("prefRemoveLogo").performClick();
        assertTrue(Host.await(() -> Host.billing.purchaseAttempts.size() == 2, 3000));

        assertEquals(Arrays.asList("ugv_donate_10_dollar", "ugv_item_logo"), Host.billing.purchaseAttempts);
        assertFalse(AppUtils.enabled);
        assertTrue(settings.findPreference("prefRemoveLogo").isEnabled());
    }

    @Test
    public void onlyTheStandInsOwnCallBuysTheLogo() throws Exception {
        MainActivity main = start("ugv_item_logo");
        // the recording overlay without the logo block
        assertEquals(Collections.emptyList(), GpsOverlayScreen.draw(main.controller.service).bitmaps);
        SettingsFragment settings = openSettings(main);
        assertTrue(AppUtils.enabled);
        assertFalse(settings.findPreference("prefRemoveLogo").isEnabled());
    }
}
