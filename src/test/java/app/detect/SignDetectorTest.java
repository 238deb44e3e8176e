/*
 * Tests sign detection through MainActivity with drawn camera pictures, and also the sign history
 * animation and cascade loading. The end-to-end tests click the sign button, count the detector's
 * worker threads to know it has looked at enough frames, and then read what text-to-speech said
 * and which drawables the image slots carry in their tags. Host.reset restores shared state after
 * each test.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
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
import app.ui.fade.HistoryAnimateRunnable;
import app.ui.fade.SignHistoryView;
import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.objdetect.CascadeClassifier;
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
     * A 640x480 road under a plain sky, as the camera sees it; with a number, a round speed limit
     * sign with a red rim and that number stands in the sky on the right and a pedestrian crossing
     * sign on the left.
     */
    private static Bitmap road(int number) {
        // Sky above row 240 and a grey road below, with two white lane lines.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(135, 170, 204));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(88, 88, 88));
        canvas.drawRect(0, 240, 640, 480, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(8);
        canvas.drawLine(300, 265, 190, 480, paint);
        canvas.drawLine(340, 265, 450, 480, paint);
        if (number > 0) {
            // A blue square from (65, 85) to (195, 215) holding a white triangle with a black
            // circle and bar.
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
            // A white disc of radius 65 with a 14-pixel red ring at radius 58, covering 51 to 65,
            // so the rim reaches the disc's edge; a baseline at 171 puts the digits roughly around
            // the centre row 150.
            canvas.drawCircle(500, 150, 65, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(14);
            paint.setColor(Color.rgb(210, 10, 10));
            canvas.drawCircle(500, 150, 58, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(58);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(Integer.toString(number), 500, 171, paint);
        }
        return frame;
    }

    @Test
    public void aPlainRoadGivesNoSignAndASpeedLimitIsShownAndSpoken() throws Exception {
        MainActivity activity = MainScreen.start().get();
        CameraSource.setPicture(road(0));
        activity.findViewById(R.id.signButton).performClick();
        SignDetector signs = activity.controller.signs;
        // every sign type is on; the detector looks at the plain road ten times
        assertTrue(looks(() -> signs.workerThread, 10, 60000));
        Host.idle(500);
        assertEquals(Collections.emptyList(), spoken(signs));
        ImageView[] slots = {signs.speedConstImage, signs.speedNotifyImage, signs.speedNotifyImage2};
        for (ImageView slot : slots) {
            // A tag of 0 marks an empty slot, and all three stay empty.
            assertEquals(0, (int) slot.getTag());
        }

        CameraSource.setPicture(road(70));
        // The expected speech joins the sign_speed word, the number and the kilometers word with
        // spaces.
        String limit = activity.getString(R.string.sign_speed) + " 70 "
                + activity.getString(R.string.kilometers);
        String crossing = activity.getString(R.string.sign_cross);
        // Allows up to 30 s for both phrases and both images; on failure the message shows what
        // was spoken.
        assertTrue(spoken(signs).toString(), MainScreen.runUntil(() -> spoken(signs).containsAll(
                Arrays.asList(limit, crossing)) && signs.speedConstImage.getVisibility() == View.VISIBLE
                && signs.speedNotifyImage.getVisibility() == View.VISIBLE, 30000));
        // The limit goes to the constant slot and to the service's centre sign, the crossing goes
        // to the first notify slot, and the second notify slot stays empty.
        assertEquals(R.drawable.s70, (int) signs.speedConstImage.getTag());
        assertEquals(R.drawable.s70, activity.controller.service.centerSignId);
        assertEquals(R.drawable.ic_sign_5_19_2, (int) signs.speedNotifyImage.getTag());
        assertEquals(0, (int) signs.speedNotifyImage2.getTag());
        // Comparing sets allows repeats of the two phrases but nothing else spoken.
        assertEquals(new HashSet<>(Arrays.asList(limit, crossing)), new HashSet<>(spoken(signs)));
    }

    @Test
    public void aCheckThatFailsDoesNotStopTheDetector() throws Exception {
        MainActivity activity = MainScreen.start().get();
        activity.findViewById(R.id.signButton).performClick();
        SignDetector signs = activity.controller.signs;
        // Waits until the map has an entry at index 4 before replacing it.
        assertTrue(MainScreen.runUntil(() -> signs.rearClassifiers2 != null
                && signs.rearClassifiers2.get(4) != null, 10_000));
        // the speed limit check's cascade was not loaded, so OpenCV refuses it
        signs.rearClassifiers2.put(4, new CascadeClassifier());
        CameraSource.setPicture(road(70));
        // More than five further looks by the second worker show that detection goes on.
        assertTrue(looks(() -> signs.workerThread2, 5, 30000));
    }

    /** Whether a region's worker, each look a new thread, makes more than count looks in time. */
    private static boolean looks(Supplier<Thread> worker, int count, long millis) throws Exception {
        // A Set of Thread objects counts each look once, however often the same thread is seen
        // while polling.
        Set<Thread> looks = new HashSet<>();
        return MainScreen.runUntil(() -> {
            Thread thread = worker.get();
            if (thread != null) looks.add(thread);
            return looks.size() > count;
        }, millis);
    }

    private static List<String> spoken(SignDetector signs) {
        // The text-to-speech shadow keeps every utterance in order.
        return shadowOf(signs.speaker.tts).getSpokenTextList();
    }

    @Test
    public void withNoSignTypeTheButtonStaysOff() {
        MainActivity activity = MainScreen.start("prefSignSpeedEn", false, "prefSignStopEn", false,
                "prefSignCrossEn", false, "prefSignYieldEn", false, "prefSignMainEn", false).get();
        View button = activity.findViewById(R.id.signButton);
        // With every sign type off the click is refused: a toast appears, the setting stays off
        // and the button is not pressed.
        button.performClick();
        Host.idle(100);
        assertEquals(activity.getString(R.string.signs_noone), ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.isSignDetection());
        assertFalse(MainScreen.pressed(button));
    }

    @Test
    public void aReusedHistorySlotIsShownOnceTheStartIsClear() {
        MainActivity activity = MainScreen.start().get();
        Host.idle(100);
        SignHistoryView history = activity.controller.signs.signHistory;
        assertTrue(history.ready);
        // every slot is taken: slot 0 has just started, slot 1 has moved furthest
        Arrays.fill(history.occupied, true);
        // Every slot starts at offset imageSize, and then slot 0 at 0 and slot 1 at half the width
        // override that.
        Arrays.fill(history.offsets, history.imageSize);
        history.offsets[0] = 0;
        history.offsets[1] = history.width / 2f;
        // Run directly on the test thread to queue s70 while no slot is free.
        new HistoryAnimateRunnable(history, R.drawable.s70).run();
        Host.idle(200);
        // Moving slot 0 to imageSize clears the start, after which the reused slot 1 must show.
        history.offsets[0] = history.imageSize;
        Host.idle(200);
        assertEquals(View.VISIBLE, history.images[1].getVisibility());
    }

    @Test
    public void aFailedCascadeCopyIsNotReusedByTheNextLoad() {
        Resources res = Host.app().getResources();
        // Wraps the app context so that only openRawResource changes: its stream gives 100 bytes
        // and then throws.
        Context failing = new ContextWrapper(Host.app()) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // the copy breaks off after its first bytes, as when the storage is full
                        return new InputStream() {
                            int n;
                            @Override
                            public int read() throws IOException {
                                // n counts reads: the first 100 return a byte, and the 101st
                                // throws.
                                if (n++ >= 100) throw new IOException("full");
                                return '<';
                            }
                        };
                    }
                };
            }
        };
        // The broken copy yields an empty classifier; a second load to the same file name from the
        // real resources must not pick up the partial file.
        assertTrue(AppUtils.loadCascade(failing, R.raw.candidate_1, "c.xml").empty());
        assertFalse(AppUtils.loadCascade(Host.app(), R.raw.candidate_1, "c.xml").empty());
    }
}
