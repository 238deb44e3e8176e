/*
 * Checks that GPS speed moves the trajectory's bottom offset. prefBrakingDistance is stored in
 * tenths, so 50 means a factor of 5.0. A fix at 10 m/s is 36 km/h, and dividing by the factor
 * gives a distance of 36 / 5.0 = 7.2 m. The offset is set to that distance's index only when the
 * distance is beyond controller.minDistance. With a stored value of 200, the same speed gives 36 /
 * 20.0 = 1.8 m, which is not beyond minDistance, so the offset is 0.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.processing.FrameProcessor2;
import app.util.Preferences;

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
public class SpeedUpdateListenerTest {
    /**
     * The screen is kept in a field so that tearDown can stop it even when an assertion fails
     * mid-test.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        GpsOverlayScreen.stop(screen);
    }

    @Test
    public void speedMovesTheBrakingOffsetOnceItPassesTheNearestDistance() throws Exception {
        GpsOverlayScreen.prefs("prefGpsFirstClick", false, "prefBrakingDistance", 50);
        screen = GpsOverlayScreen.start(true);
        MainActivity activity = screen.get();
        FrameProcessor2 controller = activity.controller;
        // The GPS button turns tracking on, which must happen before any fix is fed in.
        activity.findViewById(R.id.gpsButton).performClick();

        // 36 km/h over a braking factor of 5.0 is 7.2 m, beyond the nearest distance shown.
        GpsOverlayScreen.fix(10f, 0);
        assertTrue(controller.minDistance < 7.2);
        assertTrue(controller.trajectory.mBottomOffset > 0);
        assertEquals(controller.distanceToIndex(7.2), controller.trajectory.mBottomOffset);

        // Over 20.0 it is 1.8 m, nearer than the nearest distance: no offset.
        Preferences.prefs.edit().putInt("prefBrakingDistance", 200).commit();
        // The second fix comes 1000 ms after the first, at the same speed.
        GpsOverlayScreen.fix(10f, 1000);
        assertEquals(0, controller.trajectory.mBottomOffset);
    }
}
