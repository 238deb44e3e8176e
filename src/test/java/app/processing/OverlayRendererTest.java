/*
 * Records a second of video on the GPS overlay screen with location on and checks that the saved
 * frame carries the info strip: nothing above it, and text in its first and last lines. record()
 * clicks the record button twice around a second of looper time and decodes the single file
 * written to the record folder. marked() counts the pixels that differ from the gray camera
 * picture.
 */
package app.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.util.Preferences;

import com.lorsabex.ugvassistant.AppService;
import com.lorsabex.ugvassistant.GpsOverlayScreen;
import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class OverlayRendererTest {
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        GpsOverlayScreen.stop(screen);
    }

    @Test
    public void recordedFramesCarryTheInfoStrip() throws Exception {
        GpsOverlayScreen.prefs("prefEnLoc", true);
        screen = GpsOverlayScreen.start(true);
        MainActivity activity = screen.get();
        AppService service = activity.controller.service;
        // Gives the strip an address to draw on its first line.
        service.bottomText = "Main Street";

        Bitmap frame = record(activity);
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Without augmented reality the overlay is a strip over the bottom 14% of the frame.
        int top = height - (int) (height * 0.14);
        // Nothing is drawn above the strip; for a 480 row frame, top is 480 − 67 = 413.
        assertEquals(0, marked(frame, 0, 0, width, top));
        // The address on the strip's first line, time and speed on its last.
        assertTrue(marked(frame, 0, top, width / 2, top + service.speedTextY) > 0);
        // The last textSize rows hold the time and speed line; both lines are checked in the left
        // half only.
        assertTrue(marked(frame, 0, height - service.textSize, width / 2, height) > 0);
    }

    /** Records a second of frames and gives the recording's first frame. */
    private static Bitmap record(MainActivity activity) throws Exception {
        activity.findViewById(R.id.recordButton).performClick();
        // One second of looper time passes between starting and stopping the recording.
        Host.run(1000);
        activity.findViewById(R.id.recordButton).performClick();
        // Gives the stop time to finish writing the file before the folder is listed.
        Host.idle(500);
        File[] files = new File(Preferences.getRecordDir()).listFiles();
        // Fails unless the record folder holds exactly this one recording.
        assertEquals(1, files.length);
        byte[] frames = Files.readAllBytes(files[0].toPath());
        return BitmapFactory.decodeByteArray(frames, 0, frames.length);
    }

    /** How many pixels in the rectangle stand out from the plain gray camera picture. */
    private static int marked(Bitmap frame, int left, int top, int right, int bottom) {
        // The top-left pixel serves as the camera gray; it lies above the strip, where the first
        // assertion finds nothing drawn.
        int gray = frame.getPixel(0, 0);
        int count = 0;
        // Bounds are clamped to the frame, so a rectangle reaching past an edge counts only the
        // pixels inside it.
        for (int y = Math.max(0, top); y < Math.min(frame.getHeight(), bottom); y++) {
            for (int x = Math.max(0, left); x < Math.min(frame.getWidth(), right); x++) {
                int pixel = frame.getPixel(x, y);
                // A pixel counts when its red or blue differs from the gray by more than 40: red
                // 200 against 128 differs by 72. Green is not compared.
                if (Math.abs(Color.red(pixel) - Color.red(gray)) > 40
                        || Math.abs(Color.blue(pixel) - Color.blue(gray)) > 40) count++;
            }
        }
        return count;
    }
}
