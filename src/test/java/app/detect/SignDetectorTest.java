package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import app.camera.core.CameraSource;
import app.processing.MainScreen;
import app.util.Preferences;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class SignDetectorTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * A 640x480 roadside with a pedestrian crossing sign in the left search region and a 60
     * speed limit in the right one.
     */
    private static Bitmap signs() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(120, 150, 120));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0, 90, 200));
        canvas.drawRect(65, 85, 195, 215, paint);
        paint.setColor(Color.WHITE);
        Path triangle = new Path();
        triangle.moveTo(130, 95);
        triangle.lineTo(190, 205);
        triangle.lineTo(70, 205);
        triangle.close();
        canvas.drawPath(triangle, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(130, 140, 9, paint);
        canvas.drawRect(122, 152, 138, 190, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(510, 150, 70, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(14);
        paint.setColor(Color.RED);
        canvas.drawCircle(510, 150, 63, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("60", 510, 172, paint);
        return frame;
    }

    @Test
    public void signsAreShownAndSpoken() throws Exception {
        MainActivity activity = MainScreen.start("prefSignStopEn", false, "prefSignYieldEn", false,
                "prefSignMainEn", false).get();
        CameraSource.setPicture(signs());
        activity.findViewById(R.id.signButton).performClick();
        SignDetector signs = activity.controller.signs;
        assertTrue(MainScreen.runUntil(() -> signs.speedConstImage.getVisibility() == View.VISIBLE
                && signs.speedNotifyImage.getVisibility() == View.VISIBLE, 10000));

        assertEquals(R.drawable.s60, (int) signs.speedConstImage.getTag());
        assertEquals(R.drawable.ic_sign_5_19_2, (int) signs.speedNotifyImage.getTag());
        assertEquals(R.drawable.s60, activity.controller.service.centerSignId);
        assertEquals(R.drawable.ic_sign_5_19_2, activity.controller.service.leftSignId);
        assertTrue(MainScreen.runUntil(() -> inHistory(signs) == 2, 5000));
        List<String> spoken = shadowOf(signs.speaker.tts).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.contains(activity.getString(R.string.sign_cross)));
        assertTrue(spoken.toString(), spoken.contains(activity.getString(R.string.sign_speed) + " 60 "
                + activity.getString(R.string.kilometers)));
    }

    private static int inHistory(SignDetector signs) {
        int count = 0;
        for (ImageView image : signs.speedMonitor.images) {
            if (image.getVisibility() == View.VISIBLE) count++;
        }
        return count;
    }

    @Test
    public void withNoSignTypeTheButtonStaysOff() {
        MainActivity activity = MainScreen.start("prefSignSpeedEn", false, "prefSignStopEn", false,
                "prefSignCrossEn", false, "prefSignYieldEn", false, "prefSignMainEn", false).get();
        View button = activity.findViewById(R.id.signButton);
        button.performClick();
        Host.idle(100);
        assertEquals(activity.getString(R.string.signs_noone), ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.isSignDetection());
        assertFalse(MainScreen.pressed(button));
    }
}
