/*
 * Checks the main screen's detector toggles and the lane data handed to the road view. The first
 * test starts with lanes, signs and distance control stored on. It follows the buttons, the
 * obstacle overlay and the stored preferences through a stop, a restart and a click. The second
 * test draws the window once, shows the road view and waits for the controller's left lane point
 * to reach it.
 */
package app.processing;

import static app.processing.MainScreen.pressed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.util.Preferences;
import app.vision.DetectionOverlay;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;
import com.lorsabex.ugvassistant.views.RoadView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class FrameProcessor2Test {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void buttonsFollowTheStoredTogglesWhichAStopKeeps() throws Exception {
        ActivityController<MainActivity> screen = MainScreen.start("prefLanes", true,
                "prefSignDetection", true, "prefDistanceCtrl", true);
        MainActivity activity = screen.get();
        View lanes = activity.findViewById(R.id.lanesButton);
        View signs = activity.findViewById(R.id.signButton);
        View vehicles = activity.findViewById(R.id.distanceCtrlButton);
        // Lets 300 ms of looper time pass so the stored toggles reach the buttons.
        Host.run(300);
        assertTrue(pressed(lanes) && pressed(signs) && pressed(vehicles));
        DetectionOverlay overlay = activity.controller.obstacleProcessor;
        assertTrue(overlay.enabled);

        // Stopping unpresses the buttons and disables the overlay, but the stored preferences must
        // stay set, because the restart relies on them.
        screen.pause().stop();
        assertFalse(overlay.enabled);
        assertFalse(pressed(lanes) || pressed(signs) || pressed(vehicles));
        assertTrue(Preferences.isLanes() && Preferences.isSignDetection() && Preferences.isDistanceCtrl());

        // Restarting restores the pressed state from the stored values, with 1000 ms of looper
        // time given for it.
        screen.start().resume();
        Host.run(1000);
        assertTrue(pressed(lanes) && pressed(signs) && pressed(vehicles));
        assertTrue(overlay.enabled);
        // A click turns lanes off both on the button and in storage.
        lanes.performClick();
        assertFalse(pressed(lanes));
        assertFalse(Preferences.isLanes());
    }

    @Test
    public void lanesShownOnTheRoadViewGetTheTrajectoryEdgesWithEachLaneFrame() throws Exception {
        MainActivity activity = MainScreen.start("prefLanes", true).get();
        Host.run(300);
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into an off-screen bitmap the size of the decor view, so the
        // views go through a draw pass before the road view is shown.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        RoadView roadView = activity.findViewById(R.id.roadView);
        roadView.setVisibility(View.VISIBLE);
        // Lane frames come from the detectors' threads in real time, so runUntil waits up to 3 s
        // for the first one.
        assertTrue(MainScreen.runUntil(() -> roadView.mLeftPoint != null, 3000));
        assertEquals(activity.controller.leftPoint, roadView.mLeftPoint);
    }
}
