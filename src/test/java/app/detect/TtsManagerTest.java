/*
 * Feeds TtsManager a timed sequence of sign announcements on a plain activity and checks, through
 * the text-to-speech shadow, exactly which phrases were spoken and in what order.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.util.Preferences;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @Test
    public void aSignIsSpokenOncePerRepeatWindowAndOnlyWhileMoving() {
        Host.prefs();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TtsManager speaker = new TtsManager(activity);
        Host.idle(100);
        speaker.speed = 70;
        speaker.announceSign(0, 0);
        // The repeat falls inside the window, so only one crossing phrase results.
        speaker.announceSign(0, 0);
        // a speed limit sign whose value was not read gives nothing
        speaker.announceSign(4, 0);
        // With a value, sign 4 is spoken as the low_speed phrase with 60.
        speaker.announceSign(4, 60);
        Host.idle(5900);
        speaker.announceSign(0, 0);
        // 5.9 s after the first crossing is still too soon and 6.1 s is not, so the window ends
        // between them.
        Host.idle(200);
        speaker.announceSign(0, 0);
        Preferences.prefs.edit().putBoolean("prefSoundNotMoving", true).commit();
        speaker.speed = 2;
        // With prefSoundNotMoving on and a speed of 2, sign 3 adds nothing.
        speaker.announceSign(3, 0);
        Host.idle(100);

        String cross = activity.getString(R.string.sign_cross);
        List<String> expected = Arrays.asList(cross, activity.getString(R.string.low_speed) + " 60 "
                + activity.getString(R.string.kilometers), cross);
        assertEquals(expected, shadowOf(speaker.tts).getSpokenTextList());
    }
}
