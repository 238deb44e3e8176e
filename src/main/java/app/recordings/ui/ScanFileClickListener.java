/*
 * On a click of the share button, asks the media scanner to scan the previewed video file and
 * passes the result to ShareOnScanListener, which opens the share chooser.
 */
package app.recordings.ui;

import android.media.MediaScannerConnection;
import android.view.View;

public final class ScanFileClickListener implements View.OnClickListener {

    public final PositionShareButtonRunnable runnable;

    public ScanFileClickListener(PositionShareButtonRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        MediaScannerConnection.scanFile(runnable.holder.parent.holder.owner.context
                , new String[]{runnable.holder.parent.file.getAbsolutePath()}
                , null, new ShareOnScanListener(this));
    }


}
