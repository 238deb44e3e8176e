/*
 * After the media scanner has processed the video file, it starts a chooser for sending the file
 * as MP4. The file name is the subject and title, and the content URI from the scan is the stream.
 */
package app.recordings.ui;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.lorsabex.ugvassistant.R;

public final class ShareOnScanListener implements MediaScannerConnection.OnScanCompletedListener {

    public final ScanFileClickListener parent;

    public ShareOnScanListener(ScanFileClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_SUBJECT, parent.runnable.holder.parent.file.getName());
        share.putExtra(Intent.EXTRA_TITLE, parent.runnable.holder.parent.file.getName());
        // The stream is the URI reported by the scan, not one built from the file path; the
        // scanner reports null when the scan fails.
        share.putExtra(Intent.EXTRA_STREAM, uri);
        parent.runnable.holder.parent.holder.owner.context.startActivity(Intent.createChooser(share, parent.runnable.holder.parent.holder.owner.context.getString(R.string.share) + " " + parent.runnable.holder.parent.file.getName()));
    }
}
