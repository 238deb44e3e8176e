/*
 * Checks that the GPS overlay screen's service rewrites the on-screen date and time, and its
 * recording time text, once a second. The test clears both texts, lets a second of looper time
 * pass and parses what was written with the service's own formats, three times over.
 */
package app.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.GpsOverlayScreen;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class ClockUpdaterTest {
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        GpsOverlayScreen.stop(screen);
    }

    @Test
    public void dateAndTimeAreWrittenEverySecond() throws Exception {
        GpsOverlayScreen.prefs();
        screen = GpsOverlayScreen.start(true);
        AppService service = screen.get().controller.service;
        TextView clock = screen.get().findViewById(R.id.dateTimeText);
        for (int second = 0; second < 3; second++) {
            // Both texts are cleared first, so each pass checks a fresh write and not the previous
            // second's text.
            clock.setText("");
            service.addressText = "";
            // the texts are written during the idle, to the second
            long before = System.currentTimeMillis() / 1000 * 1000;
            Host.idle(1000);
            long after = System.currentTimeMillis();
            long shown = service.dateFormat.parse(clock.getText().toString()).getTime();
            assertTrue(shown >= before && shown <= after);
            // The recording's time line.
            assertEquals(shown, service.timeFormat.parse(service.addressText).getTime());
        }
    }
}
