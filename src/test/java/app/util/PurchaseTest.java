/*
 * Tests in-app purchases from the main screen and from the settings. start and openSettings each
 * wait until their purchase helper's query has completed. purchaseScreenItem waits for the store's
 * purchase screen to be launched and reads its product id. purchased builds the result intent the
 * store hands back. Feeding that result to the activity with request code 143 completes a
 * purchase. AppUtils.enabled becomes true only for the logo item, never for a donation. Any skus
 * passed to start count as already owned when the query answers.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // The skus passed in go to Host.startMain. As the last test shows, the logo sku given here
        // is treated as already bought.
        MainActivity main = Host.startMain(true, purchased).get();
        GpsOverlayScreen.awaitPurchases(main.settingsHelper);
        return main;
    }

    /** Opens the settings from the main screen and lets their purchase check answer. */
    private static SettingsFragment openSettings(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.settingsButton).performClick();
        SettingsFragment settings = Host.openSettings(shadowOf(main).getNextStartedActivity());
        // The settings have their own purchase helper, reached through getRecorder, and its query
        // is awaited separately from the main screen's.
        GpsOverlayScreen.awaitPurchases(SettingsFragment.getRecorder(settings));
        return settings;
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        // Reads each row's text from the list adapter, in display order.
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    /**
     * Waits until the activity started the store's purchase screen for request 143 and gives the
     * item it was started for.
     */
    private static String purchaseScreenItem(Activity activity) throws InterruptedException {
        // The purchase screen is launched after asynchronous billing steps, so the test polls for
        // up to 3 seconds.
        assertTrue(Host.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null, 3000));
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // 143 is the request code the activity later receives the store's result under.
        assertEquals(143, request.requestCode);
        // Robolectric's intent sender wraps the PendingIntent, and the intent saved in that
        // PendingIntent carries the productId extra.
        PendingIntent screen = ((RoboIntentSender) request.intentSender).getPendingIntent();
        return shadowOf(screen).getSavedIntent().getStringExtra("productId");
    }

    /** The result the store hands back after the item was bought. */
    private static Intent purchased(String sku) {
        // The purchase data is JSON holding only the productId, which is all these results need.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
    }

    @Test
    public void aDonationFromTheMainScreenIsThankedOnceTheStoreHandsBackItsResult() throws Exception {
        MainActivity main = start();
        // With the default prefs, the main screen first shows the donate popup, and its positive
        // button leads to the list of amounts.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Donate 1.00 EUR", "Donate 2.00 EUR", "Donate 3.00 EUR",
                "Donate 4.00 EUR", "Donate 5.00 EUR", "Donate 9.50 EUR"), items(dialog));
        // Row 1 is "Donate 2.00 EUR", whose sku is the one expected at the purchase screen.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("ugv_donate_2_dollar", purchaseScreenItem(main));

        // nothing is bought until the store answers
        Host.idle(500);
        // Launching the purchase screen alone changes nothing: no flag is set and no toast
        // appears.
        assertFalse(AppUtils.enabled);
        assertNull(ShadowToast.getLatestToast());

        shadowOf(main).callOnActivityResult(143, Activity.RESULT_OK, purchased("ugv_donate_2_dollar"));
        Host.idle(500);
        assertEquals(main.getString(R.string.donate_thank_you), ShadowToast.getTextOfLatestToast());
        // A donation is thanked but leaves AppUtils.enabled false, because only the logo item sets
        // it.
        assertFalse(AppUtils.enabled);
    }

    @Test
    public void theLogoBoughtFromTheSettingsLeavesTheRecordings() throws Exception {
        SettingsFragment settings = openSettings(start());
        // The summary appends the item's price, which is known only after the query answers.
        assertEquals(settings.getString(R.string.remove_logo_sum) + " - 2.00 EUR",
                settings.findPreference("prefRemoveLogo").getSummary().toString());
        settings.findPreference("prefRemoveLogo").performClick();
        assertEquals("ugv_item_logo", purchaseScreenItem(settings.requireActivity()));

        shadowOf(settings.requireActivity()).callOnActivityResult(143, Activity.RESULT_OK, purchased("ugv_item_logo"));
        Host.idle(500);
        assertTrue(AppUtils.enabled);
        // Once bought, the logo preference is disabled so it cannot be bought twice.
        assertFalse(settings.findPreference("prefRemoveLogo").isEnabled());
        // back on the main screen, recordings go without the logo block
        assertEquals(Collections.emptyList(), GpsOverlayScreen.draw(Host.startMain(true).get().controller.service).bitmaps);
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
