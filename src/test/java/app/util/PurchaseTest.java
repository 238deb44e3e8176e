package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.settings.SettingsFragment;

import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;
import com.lorsabex.ugvassistant.ui.PreferencesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class PurchaseTest {
    private AppService service;

    @Before
    public void setUp() {
        Host.prefs();
        Host.grantPermissions();
        service = Host.bindServices();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /** Lets the billing queries run in the background and answer on the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Host.idle(100);
            Thread.sleep(50);
        }
    }

    /** Starts the main screen, lets its purchase check answer, then opens the settings. */
    private static SettingsFragment openSettings() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.settingsButton).performClick();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Whether the recording overlay draws the logo block. */
    private boolean drawsLogoBlock() {
        List<Bitmap> drawn = new ArrayList<>();
        service.drawOverlay(new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // the text paints are made when a recording starts
            }
        });
        return drawn.contains(service.blockBitmap);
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
        SettingsFragment settings = openSettings();
        assertFalse(AppUtils.enabled);
        assertTrue(drawsLogoBlock());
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
        settle();
        settings.findPreference("prefRemoveLogo").performClick();
        settle();

        assertEquals(Arrays.asList("ugv_donate_10_dollar", "ugv_item_logo"), Host.billing.purchaseAttempts);
        assertFalse(AppUtils.enabled);
        assertTrue(drawsLogoBlock());
        assertTrue(settings.findPreference("prefRemoveLogo").isEnabled());
    }

    @Test
    public void onlyTheStandInsOwnCallBuysTheLogo() throws Exception {
        Host.billing.markPurchased("ugv_item_logo");
        SettingsFragment settings = openSettings();
        assertTrue(AppUtils.enabled);
        assertFalse(drawsLogoBlock());
        assertFalse(settings.findPreference("prefRemoveLogo").isEnabled());
    }
}
