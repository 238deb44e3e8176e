/*
 * Drives the recording features end to end on the Robolectric main screen. Each test seeds
 * preferences, calls start to build MainActivity with a running camera stream and a wrapped
 * recording listener, then presses record or sends intents. It then checks the service's state,
 * the files in the record folder, the toasts and the notification's title. Time passes through
 * Host.idle, Host.run and Host.await, with real sleeps wherever file names, taken from the date to
 * the second, must differ. Host.reset in tearDown undoes each test's static state.
 */
package com.lorsabex.ugvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.camera.core.CameraSource;
import app.camera.record.RecordListener;
import app.processing.FrameProcessor;
import app.processing.MainScreen;
import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.ui.MainActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.opencv.core.Mat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Camera stream, recording, its notification, the storage rules and motion-triggered recording. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class RecordingTest {
    /**
     * screen, activity, service and dir are set only by start.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private AppService service;
    private File dir;
    /** The causes the recorder stopped with, in order. */
    private final List<Integer> causes = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // This runs even when a test fails, so services and static flags never leak into the next
        // test.
        Host.reset();
    }

    @Before
    public void setUp() throws Exception {
        // Only the completed first run is stored, so the first-run flow stays out of the way;
        // tests add their own keys through prefs().
        Host.prefs();
    }

    private static SharedPreferences prefs() {
        // This is the instance that Host.prefs bound, so edits made here reach the app directly.
        return Preferences.prefs;
    }

    /** Free space of the record folder's storage, in MB. */
    private static void freeSpace(int megabytes) {
        // At 4 KB a block, 256 blocks make 1 MB, so freeSpace(40) registers 10240 free blocks, or
        // 40 MB. It uses the record folder's path, so Preferences must already be able to name
        // that folder.
        ShadowStatFs.registerStats(Preferences.getRecordDir(), 1 << 22, megabytes * 256, megabytes * 256);
    }

    /** The main screen with the camera stream running; the recorder's stop causes are kept. */
    private void start() throws Exception {
        // 1 GB free, well above the limits that the tests probe later.
        freeSpace(1024);
        screen = Host.startMain(true);
        activity = screen.get();
        // The service bound to the activity's controller, which is the one the record button
        // drives.
        service = activity.controller.service;
        // 500 ms of frames gets the stream running before the folder is read and the listener is
        // wrapped.
        Host.run(500);
        dir = new File(Preferences.getRecordDir());
        RecordListener handler = service.controller.config.recordingStatusListener;
        // Every callback is forwarded to the original listener, so the app still reacts. Only the
        // stop cause is copied, from whatever thread the recorder calls back on, which is why
        // causes is a CopyOnWriteArrayList.
        service.controller.config.recordingStatusListener = new RecordListener() {
            public void onReady() {
                handler.onReady();
            }

            public void onMaxDuration() {
                handler.onMaxDuration();
            }

            public void onRecordingStopped(int cause) {
                causes.add(cause);
                handler.onRecordingStopped(cause);
            }
        };
    }

    private void pressRecord() {
        activity.findViewById(R.id.recordButton).performClick();
        // 300 ms lets the click's posted work run before the caller asserts.
        Host.idle(300);
    }

    private String[] files() {
        String[] names = dir.list();
        // Names begin with "Camrecord " and the date to the second, so sorting orders them by
        // start time, oldest first.
        Arrays.sort(names);
        return names;
    }

    /**
     * Waits until the recorder's storage check, which lists the record folder every 500 ms of real
     * time, has made a whole pass that began after this call.
     */
    private static void awaitStoragePass() throws InterruptedException {
        List<Long> listings = new CopyOnWriteArrayList<>();
        FileFilter filter = AppUtils.recordingFilter;
        // One listing calls the filter once per file in quick succession, so a call less than 250
        // ms after the last recorded one counts as the same pass.
        AppUtils.recordingFilter = file -> {
            long now = System.nanoTime();
            if (listings.isEmpty() || now - listings.get(listings.size() - 1) > 250_000_000L) listings.add(now);
            return filter.accept(file);
        };
        try {
            // Three pass starts are needed: the first may belong to a pass already running at the
            // call, the second begins after the call, and the third shows that the second has
            // finished.
            assertTrue(Host.await(() -> listings.size() >= 3, 10_000));
        } finally {
            // The filter is restored in finally, so a timeout never leaves the wrapper in the
            // static field for later tests.
            AppUtils.recordingFilter = filter;
        }
    }

    private File recording(String name, long modified, long length) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes a sparse file of that size without writing data, so 600 MB costs no
            // disk space.
            out.setLength(length);
        }
        // Modified times are in ms since the epoch; 1000_000 is older than 2000_000, and that
        // order decides which file the limits remove first.
        file.setLastModified(modified);
        return file;
    }

    /** The title the service's notification shows. */
    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(124);
        // The RemoteViews is inflated into a throwaway FrameLayout to read the title text it
        // carries.
        return ((TextView) notification.contentView.apply(Host.app(), new FrameLayout(Host.app()))
                .findViewById(R.id.title)).getText().toString();
    }

    /** The record button shows the record image while idle and the shadow while recording. */
    private void assertRecordIcon(boolean recording) {
        ImageView icon = activity.findViewById(R.id.record_icon);
        if (recording) {
            // While recording, the icon has no drawable at all.
            assertNull(icon.getDrawable());
        } else {
            assertEquals(R.drawable.record_rec, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void streamHandsConvertedFramesToTheListener() throws Exception {
        prefs().edit().putBoolean("prefLanes", true).commit();
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // With one known colour, the centre pixel after scaling must keep each channel (red 0x30,
        // green 0x60, blue 0xC0), each within 8 to allow for colour conversion.
        picture.eraseColor(0xFF3060C0);
        CameraSource.setPicture(picture);
        start();
        Host.run(1000);
        // the camera's larger size, 640x480, is the preview size
        assertEquals(640, AppUtils.frameHeight);
        assertEquals(480, AppUtils.previewWidth);
        int pixel = service.frameBitmap.getPixel(320, 240);
        assertEquals(0x30, (pixel >> 16) & 0xFF, 8);
        assertEquals(0x60, (pixel >> 8) & 0xFF, 8);
        assertEquals(0xC0, pixel & 0xFF, 8);
        // FrameProcessor's gray copy of the frame
        Mat gray = activity.controller.frameMat;
        assertEquals(480, gray.rows());
        assertEquals(640, gray.cols());
    }

    @Test
    public void shutdownWaitsForTheFrameBeingProcessed() throws Exception {
        prefs().edit().putBoolean("prefLanes", true).commit();
        start();
        CountDownLatch inside = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean();
        // This listener signals on entry and then holds the frame for 500 ms; done becomes true
        // only if the frame runs to its end.
        service.setFrameListener(new FrameProcessor(activity.controller) {
            @Override
            public void processFrame(Mat mat, Bitmap bitmap, long timestamp) {
                inside.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt leaves done false, so a shutdown that interrupts the frame
                    // fails the test.
                    return;
                }
                done.set(true);
            }
        });
        // Shutdown starts only once a frame is inside processFrame, so there is one to wait for.
        assertTrue(MainScreen.runUntil(() -> inside.getCount() == 0, 5000));
        service.shutdown(true);
        assertTrue(done.get());
    }

    @Test
    public void recordButtonRecordsAnMp4File() throws Exception {
        // An unfinished .rectmp file from an earlier run, which start must remove.
        File leftover = new File(Preferences.getRecordDir(), "Camrecord 2020-01-01 10h00m00s.rectmp");
        Files.write(leftover.toPath(), new byte[10]);
        start();
        assertFalse(leftover.exists());

        pressRecord();
        Host.run(1000);
        assertTrue(service.isRecording());
        String[] names = files();
        assertEquals(1, names.length);
        String recording = names[0];
        assertTrue(recording, recording.matches("Camrecord .*\\.rectmp"));
        assertEquals("Recording", notificationTitle());
        assertRecordIcon(true);

        pressRecord();
        assertFalse(service.isRecording());
        // Cause 3 is the stop from pressing the button.
        assertEquals(Arrays.asList(3), causes);
        names = files();
        assertEquals(1, names.length);
        // Saving renames the .rectmp file to its base name followed by " - " and a suffix ending
        // in .mp4.
        assertTrue(names[0], names[0].startsWith(recording.replace(".rectmp", " - ")) && names[0].endsWith(".mp4"));
        assertEquals("Recording saved: " + names[0], ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, names[0]).getPath()));
        assertEquals(Host.app().getString(R.string.app_name), notificationTitle());
        assertRecordIcon(false);
        // the camera's gray frames at the stored resolution
        byte[] video = Files.readAllBytes(new File(dir, names[0]).toPath());
        Bitmap frame = BitmapFactory.decodeByteArray(video, 0, video.length);
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        assertTrue(video.length > 5 * 1024);
        // Only the blue channel is compared, within 4 of 0x80.
        assertEquals(0x80, frame.getPixel(320, 240) & 0xFF, 4);
    }

    @Test
    public void notificationAndBroadcastsStartAndStopTheService() throws Exception {
        start();
        // the notification's button
        Notification notification = shadowOf((NotificationManager) service.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(124);
        // Clicking the inflated copy of the button fires the pending intent that the
        // notification's RemoteViews attach to it.
        notification.contentView.apply(Host.app(), new FrameLayout(Host.app())).findViewById(R.id.button).performClick();
        Host.idle(300);
        assertTrue(service.isRecording());
        service.startStopIntent.send();
        Host.idle(300);
        Thread.sleep(1000); // file names are made from the date to the second
        assertFalse(service.isRecording());
        assertEquals(Arrays.asList(3), causes);

        // after the audio permission
        LocalBroadcastManager.getInstance(Host.app())
                .sendBroadcast(new android.content.Intent("com.lorsabex.ugvassistant.start_after_permission"));
        Host.idle(300);
        assertTrue(service.isRecording());

        // removing the notification stops the service; the recording is kept
        notification.deleteIntent.send();
        Host.idle(300);
        assertTrue(service.stopping);
        assertFalse(service.isRecording());
        // Two files: the recording stopped by startStopIntent and the one stopped with the
        // service, which sorts second as the later one.
        assertEquals(2, files().length);
        assertTrue(files()[1].endsWith(".mp4"));
    }

    @Test
    public void missingAudioPermissionIsAskedFirst() throws Exception {
        start();
        // Only the audio permission is denied, and only after the stream is already running.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        pressRecord();
        assertFalse(service.isRecording());
        // 82 is the request code the activity asks with, and the same code is answered below.
        assertEquals(82, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered directly, as the framework would deliver it after the dialog.
        activity.onRequestPermissionsResult(82, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle(300);
        assertTrue(service.isRecording());
    }

    @Test
    public void recordingSurvivesAStopButNotBack() throws Exception {
        start();
        pressRecord();
        // Leaving the screen through stop alone keeps the service and the recording running.
        screen.pause().stop();
        Host.idle(300);
        assertTrue(service.isRecording());
        assertFalse(service.stopping);

        screen.restart().resume();
        // Back followed by stop ends the service, which saves the recording as .mp4.
        activity.onBackPressed();
        screen.pause().stop();
        Host.idle(300);
        assertTrue(service.stopping);
        assertFalse(service.isRecording());
        assertTrue(files()[0].endsWith(".mp4"));
    }

    @Test
    public void storageLimitsRemoveTheOldestRecordings() throws Exception {
        start();
        pressRecord();
        // maximum file count: fewer than the count are left
        File a = recording("Camrecord a.mp4", 1000_000, 10);
        File b = recording("Camrecord b.mp4", 2000_000, 10);
        File c = recording("Camrecord c.mp4", 3000_000, 10);
        // The limit changes while recording, and the periodic storage check applies it on its next
        // pass.
        prefs().edit().putString("prefVideoCount", "2").commit();
        assertTrue(Host.await(() -> !a.exists() && !b.exists(), 5000));
        assertTrue(c.exists());

        // maximum space, in GB (sparse files)
        prefs().edit().putString("prefVideoCount", "5000").commit();
        // 600L << 20 is 600 MB each, or 1200 MB together, which is over the 1 GB set next, so the
        // older file, d, goes.
        File d = recording("Camrecord d.mp4", 1000_000, 600L << 20);
        File e = recording("Camrecord e.mp4", 2000_000, 600L << 20);
        prefs().edit().putString("prefVideoSpace", "1").commit();
        assertTrue(Host.await(() -> !d.exists(), 5000));
        // A whole later pass must leave e and c, which shows the check stops once usage is under
        // the limit.
        awaitStoragePass();
        assertTrue(e.exists() && c.exists());

        // auto remove: nothing at 30 MB free or more; under it the oldest go until none are left (cause 2)
        prefs().edit().putBoolean("prefRecordAutoRemove", true).commit();
        // 40 MB free is at or above the 30 MB threshold, so a whole pass removes nothing and
        // recording goes on.
        freeSpace(40);
        awaitStoragePass();
        assertTrue(service.isRecording() && e.exists() && c.exists());
        freeSpace(20);
        // With 20 MB free, the files go oldest first until none are left, and then recording stops
        // with a single cause.
        assertTrue(Host.await(() -> causes.size() == 1, 5000));
        assertFalse(e.exists() || c.exists());
        assertEquals(Arrays.asList(2), causes);
    }

    @Test
    public void stopCauses() throws Exception {
        // Fragments of length 1; the 61 s of idling below makes the first one end.
        prefs().edit().putBoolean("prefFragmentRecording", true).putString("prefFragmentLength", "1").commit();
        start();
        pressRecord();
        // fragment: a new file follows (a second later each time: file names go to the second of
        // real time)
        Thread.sleep(1000);
        Host.idle(61_000);
        assertEquals(Arrays.asList(5), causes);
        assertTrue(service.isRecording());
        String[] names = files();
        // The first fragment is saved as .mp4 while the next one is still being written as
        // .rectmp.
        assertTrue(names[0].endsWith(".mp4") && names[1].endsWith(".rectmp"));

        // maximum size, in MB
        prefs().edit().putBoolean("prefFragmentRecording", false).putString("prefRecordMaxSize", "1").commit();
        Bitmap noise = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Seeded random pixels give frames with no regular pattern, so the 1 MB limit is reached
        // within the wait; seed 1 keeps the run repeatable.
        Random random = new Random(1);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
        }
        CameraSource.setPicture(noise);
        assertTrue(MainScreen.runUntil(() -> causes.size() == 2, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Maximum file size reached. Recording saved: "));
        // Back to the default picture for the rest of the test.
        CameraSource.setPicture(null);

        // minimum free space
        prefs().edit().putString("prefRecordMaxSize", "10000").commit();
        // A second of real time, so the next file gets a new name.
        Thread.sleep(1000);
        pressRecord();
        // With 50 MB free, the running recording stops, and a new press is refused with a toast
        // that states 60 MB needed.
        freeSpace(50);
        assertTrue(Host.await(() -> causes.size() == 3, 5000));
        assertEquals("Recording stopped: not enough free space.", ShadowToast.getTextOfLatestToast());
        pressRecord();
        assertFalse(service.isRecording());
        assertEquals("Not enough free space to record: 60 MB needed, 50 MB free.", ShadowToast.getTextOfLatestToast());

        // auto remove stops under 5 MB and keeps the recordings
        freeSpace(1024);
        Thread.sleep(1000);
        pressRecord();
        prefs().edit().putBoolean("prefRecordAutoRemove", true).commit();
        // 4 MB free with auto remove on: under 5 MB the recording stops instead of files being
        // removed.
        freeSpace(4);
        assertTrue(Host.await(() -> causes.size() == 4, 5000));
        // In order: fragment 5, maximum size 1, free space 2, auto remove 4.
        assertEquals(Arrays.asList(5, 1, 2, 4), causes);
        // Four saved recordings, one for each stop, none of them removed.
        assertEquals(4, files().length);
    }

    @Test
    public void motionPausesAndResumesTheRecording() throws Exception {
        prefs().edit().putBoolean("prefRecordIfMoving", true).commit();
        start();
        pressRecord();
        // a still picture: paused after 10 s
        assertTrue(MainScreen.runUntil(service::isStreamPaused, 20_000));
        Host.idle(200);
        assertEquals("Recording paused", notificationTitle());
        assertRecordIcon(false);
        File file = new File(dir, files()[0]);
        long length = file.length();
        Host.run(500);
        // 500 ms of frames while paused add nothing to the file.
        assertEquals(length, file.length());

        // motion
        Bitmap white = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);
        // A white picture differs from the earlier frames, which counts as motion.
        CameraSource.setPicture(white);
        assertTrue(MainScreen.runUntil(() -> !service.isStreamPaused(), 10_000));
        Host.idle(200);
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        assertEquals("Recording", notificationTitle());
        assertRecordIcon(true);
        Host.run(500);
        // Once resumed, frames are written to the same file again.
        assertTrue(file.length() > length);
    }
}
