/*
 * Exercises the recorded videos dialog from the main screen: listing, preview, watching, sharing,
 * single delete and delete all. Recordings are written as zero-filled files into the record
 * folder, and their duration, size and a thumbnail frame are registered on the shadow
 * MediaMetadataRetriever. A shadow media scanner answers every scan at once with a fixed content
 * uri. openList and openPreview click through the UI and then call settle(), which waits until the
 * dialog's info and thumbnail loaders have no pending requests. Every assertion on rows,
 * thumbnails or dialogs depends on that wait.
 */
package app.recordings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Preferences;

import com.lorsabex.ugvassistant.Host;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Installs Scanner in place of the stock media scanner shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = RecordedVideosDialogTest.Scanner.class)
public class RecordedVideosDialogTest {

    /** The media scanner's part: it indexes the file and answers with its content uri. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Passes the call on to the stock shadow so getSavedPaths still records the paths,
            // then completes the scan at once.
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            // Only paths[0] gets an answer, so a caller scanning several paths gets one callback;
            // a null callback is skipped.
            if (callback != null) {
                callback.onScanCompleted(paths[0], Uri.parse("content://media/external/video/media/7"));
            }
        }
    }

    private MainActivity activity;
    private File dir;
    /** The list dialog's owner, with its loader threads. */
    private RecordedVideosDialog videos;

    @Before
    public void start() {
        // Starts the main activity with no extra preferences and takes the record folder, where
        // the recordings are written, from Preferences.
        Host.prefs();
        activity = Host.startMain(false).get();
        dir = new File(Preferences.getRecordDir());
    }

    /** Closing the dialogs stops their loader threads. */
    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // Runs the main looper's pending work, so the dismissals complete before Host is reset.
        ShadowLooper.idleMainLooper();
        Host.reset();
    }

    /** A recording of 65 s with a 320x240 frame, as the program leaves it in the record folder. */
    private File record(String name, int megabytes, long modified) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The zero bytes only set the size: 3 megabytes is 3 × 1024 × 1024 = 3,145,728 bytes,
            // listed as 3.0 MB.
            out.write(new byte[megabytes * 1024 * 1024]);
        }
        // The modification time sets the list order; the larger value is newer and is listed
        // first.
        file.setLastModified(modified);
        // 65000 ms, shown in the row as 00:01:05.
        String duration = "65000";
        // Registered under the file uri as well as under the plain path, so a lookup by either
        // data source finds the duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Host.app(), Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        DataSource path = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The thumbnail frame sits at 32,500,000 µs, which is 32.5 s, half of the 65 s duration;
        // its 320 pixel width is what the tests check.
        ShadowMediaMetadataRetriever.addFrame(path, 32500000,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Lets the loader threads answer every request of the rows and the preview, on the main thread. */
    private void settle() throws InterruptedException {
        // Waits up to 3 s. A null infoLoader counts as settled; otherwise both request maps must
        // be empty, which assumes thumbnailLoader exists whenever infoLoader does.
        assertTrue(Host.await(() -> videos.infoLoader == null
                || videos.infoLoader.requestMap.isEmpty() && videos.thumbnailLoader.requestMap.isEmpty(), 3000));
    }

    private AlertDialog openList() throws InterruptedException {
        activity.findViewById(R.id.videosPopupButton).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's owner is reached through the delete all button's listener, which keeps it
        // in owner; settle() reads the loaders from it.
        videos = ((DeleteAllClickListener) shadowOf(list.<View>findViewById(R.id.remove_all)).getOnClickListener()).owner;
        settle();
        return list;
    }

    private static RecyclerView list(Dialog dialog) {
        return dialog.findViewById(R.id.recyclerView);
    }

    private AlertDialog openPreview(AlertDialog list, int row) throws InterruptedException {
        // Rows are the RecyclerView's children, so row 0 is the newest recording.
        list(list).getChildAt(row).performClick();
        settle();
        // The preview opens as the newest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecordingsNewestFirstWithInfoAndThumbnail() throws Exception {
        record("Camrecord 1.mp4", 3, 1_000_000);
        record("Camrecord 2.mp4", 1, 2_000_000);
        // other.mp4 is the newest file but is left out; only the two Camrecord files become rows.
        record("other.mp4", 1, 3_000_000);
        AlertDialog dialog = openList();
        RecyclerView list = list(dialog);
        assertEquals(2, list.getChildCount());
        // Newest first: the file modified at 2,000,000 is row 0.
        assertEquals("Camrecord 2.mp4", text(list.getChildAt(0), R.id.textView));
        assertEquals("00:01:05, 1.0 MB", text(list.getChildAt(0), R.id.textViewInfo));
        assertEquals("Camrecord 1.mp4", text(list.getChildAt(1), R.id.textView));
        assertEquals("00:01:05, 3.0 MB", text(list.getChildAt(1), R.id.textViewInfo));
        ImageView icon = list.getChildAt(1).findViewById(R.id.videoIcon);
        // The thumbnail is the 320 pixel wide frame registered in record().
        assertEquals(320, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // With rows present, delete all is offered and the empty message is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remove_all).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void previewWatchesSharesAndGoesBack() throws Exception {
        File video = record("Camrecord 1.mp4", 1, 1_000_000);
        AlertDialog list = openList();
        AlertDialog preview = openPreview(list, 0);
        ImageView image = preview.findViewById(R.id.dialog_imageview);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Tapping the image starts a view intent for the file itself, typed video/mp4.
        image.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(video.getAbsolutePath(), view.getData().getPath());
        // The negative button opens the same video.
        preview.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        View share = preview.findViewById(R.id.share_video_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        // Sharing scans the file first; the shared stream is the content uri that Scanner answers
        // with, not a file uri.
        share.performClick();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/external/video/media/7"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The positive button only closes the preview: the list stays open and the file is kept.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(preview.isShowing());
        assertTrue(list.isShowing());
        assertTrue(video.exists());
    }

    @Test
    public void deleteRemovesTheRowAndTheLastOneClosesTheList() throws Exception {
        File older = record("Camrecord 1.mp4", 1, 1_000_000);
        File newer = record("Camrecord 2.mp4", 1, 2_000_000);
        AlertDialog list = openList();
        // Row 0 is the newer recording, and its preview's neutral button deletes it.
        openPreview(list, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(newer.exists());
        assertEquals("Video deleted", ShadowToast.getTextOfLatestToast());
        // The deleted path is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer.getAbsolutePath()));
        assertTrue(list.isShowing());
        // The list stays open, now with only the older recording.
        assertEquals(1, list(list).getChildCount());
        assertEquals("Camrecord 1.mp4", text(list(list).getChildAt(0), R.id.textView));

        openPreview(list, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(older.exists());
        // Deleting the last recording closes the list and opens a new dialog that shows the empty
        // message.
        assertFalse(list.isShowing());
        Dialog empty = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void failedDeleteShowsTheErrorAndKeepsTheRow() throws Exception {
        // a folder with the name of a recording cannot be deleted while it holds a file
        File stuck = new File(dir, "Camrecord 1.mp4");
        // Creates stuck with a folder inside it; no metadata is registered for it, yet it is still
        // listed as a row.
        assertTrue(new File(stuck, "part").mkdirs());
        AlertDialog list = openList();
        AlertDialog preview = openPreview(list, 0);
        preview.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(stuck.exists());
        // A failed delete closes the preview with an error toast but keeps the file, the list and
        // its row.
        assertEquals("The video could not be deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isShowing());
        assertTrue(list.isShowing());
        assertEquals(1, list(list).getChildCount());
    }

    @Test
    public void deleteAllAsksThenRemovesEveryRecordingAndShowsTheEmptyList() throws Exception {
        File first = record("Camrecord 1.mp4", 1, 1_000_000);
        File second = record("Camrecord 2.mp4", 1, 2_000_000);
        File other = record("other.mp4", 1, 3_000_000);
        AlertDialog list = openList();
        list.findViewById(R.id.remove_all).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete all asks first; cancelling closes only the question and deletes nothing.
        assertEquals("Delete all recorded videos?", text(confirm.getWindow().getDecorView(), R.id.alertTitle));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(first.exists() && second.exists());

        list.findViewById(R.id.remove_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(first.exists() || second.exists());
        assertTrue(other.exists());
        // The list closes and a new dialog shows the empty message, with the RecyclerView and the
        // delete all button hidden.
        assertFalse(list.isShowing());
        Dialog empty = ShadowDialog.getLatestDialog();
        assertTrue(empty.isShowing());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list(empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.remove_all).getVisibility());
    }
}
