/*
 * Builds and shows the recorded-videos dialog. It lists the matching files in the recording
 * folder, newest first, in a RecyclerView. Each row's info text and thumbnail come from two
 * background loaders. showDialog starts any loader that is not running, reads the folder into
 * videoFiles and wires the delete-all, close and dismiss listeners. releaseLoaders clears the
 * loaders' pending work and quits them when the dialog closes. The constructor shows the dialog at
 * once, and showDialog is called again to rebuild it after files are deleted.
 */
package app.recordings.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.util.AsyncThumbRetriever;
import app.util.Preferences;
import app.util.ThumbnailDownloader;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public final class RecordedVideosDialog {

    public final Context context;
    /**
     * Rows shown by the adapter, read live by index; showDialog appends to it without clearing it,
     * so a caller that rebuilds must clear it first.
     */
    public ArrayList<RecordVideo> videoFiles;
    /**
     * The dialog on screen, or null once it has been dismissed.
     */
    public AlertDialog dialog;
    /**
     * Loader for each row's info text; it is null until showDialog creates it and null again after
     * releaseLoaders.
     */
    public ThumbnailDownloader infoLoader;
    /**
     * Loader for thumbnails in list rows and preview dialogs; it has the same lifetime as
     * infoLoader.
     */
    public AsyncThumbRetriever thumbnailLoader;
    public VideoAdapter adapter;

    public RecordedVideosDialog(Context context) {
        this.context = context;
        this.videoFiles = new ArrayList();
        showDialog();
    }

    /**
     * Keeps the four views of one list row, so binding does not look them up again.
     */
    public final class VideoViewHolder extends RecyclerView.ViewHolder {
        // The dialog that owns this list, reachable from the item listeners.
        public final RecordedVideosDialog owner = RecordedVideosDialog.this;
        public final TextView title;
        public final TextView info;
        public final View container;
        public final ImageView icon;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.textView);
            this.info = itemView.findViewById(R.id.textViewInfo);
            this.container = itemView.findViewById(R.id.containerVideoFile);
            this.icon = itemView.findViewById(R.id.videoIcon);
        }
    }

    public final class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        @Override
        public final int getItemCount() {
            return videoFiles.size();
        }

        @Override
        public final void onBindViewHolder(VideoViewHolder holder, int position) {
            RecordVideo video = videoFiles.get(position);
            File file = video.file;
            holder.title.setText(video.getName());

            // A recycled row may still have an info request queued for its previous file. Its
            // message and its map entry are removed before the new request is sent.
            final TextView textView = holder.info;
            if (infoLoader != null) {
                    Handler handler = infoLoader.handler;
                    if (handler != null) {
                        handler.removeMessages(0, textView);
                    }
                    infoLoader.requestMap.remove(textView);
            }

            // The text is cleared so the row does not show the previous file's info while the new
            // info loads.
            holder.info.setText(null);

            if (infoLoader != null) {
                    if (file == null) {
                        infoLoader.requestMap.remove(textView);
                    } else {
                        // The map records which file each text view should show. A message with
                        // code 0 and the view as its object is then sent to the loader's handler.
                        infoLoader.requestMap.put(textView, file);
                        Handler handler = infoLoader.handler;
                        if (handler != null) {
                            Message message = handler.obtainMessage(0, textView);
                            if (message != null) {
                                message.sendToTarget();
                            }
                        }
                    }
            }


            final AsyncThumbRetriever asyncLoader = thumbnailLoader;
            final ImageView imageViewAsync = holder.icon;

            // The same cancelling is done for the row's icon, so an old thumbnail request is not
            // served to this row.
            if (asyncLoader != null) {
                Handler handler = asyncLoader.handler;
                if (handler != null) {
                    handler.removeMessages(0, imageViewAsync);
                }
                asyncLoader.requestMap.remove(imageViewAsync);
            }

            Bitmap thumbnail = video.thumbnail;
            // Without a cached thumbnail, a camera placeholder is shown and the path tag is set
            // before the request. With a cached thumbnail, the bitmap is used directly and no
            // request is made.
            if (thumbnail == null) {
                holder.icon.setTag(file.getAbsolutePath());
                holder.icon.setImageResource(R.drawable.ic_videocam_black_24px);
                if (asyncLoader != null) {
                    asyncLoader.submitRequest(holder.icon, video);
                }
            } else {
                holder.icon.setImageBitmap(thumbnail);
            }
            // Each bind creates a new listener that captures this row's video, file and position.
            holder.container.setOnClickListener(new VideoPreviewClickListener(holder, video, file, position));
        }

        @Override
        public final VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with the application context; attachToRoot is false because the
            // RecyclerView adds the view itself.
            View inflate = LayoutInflater.from(App.getContext()).inflate(R.layout.folder_file_item, parent, false);
            return new VideoViewHolder(inflate);
        }
    }

    public final void showDialog() {
        AlertDialog oldDialog = this.dialog;
        if (oldDialog != null) {
            oldDialog.dismiss();
        }
        // A loader is created only when the field is null, so a rebuild while the loaders are
        // alive reuses them.
        if (infoLoader== null) {
            infoLoader = new ThumbnailDownloader();
            if (infoLoader != null) {
                infoLoader.start();
            }
            if (infoLoader != null) {
                infoLoader.getLooper();
            }
        }
        if (thumbnailLoader == null) {
            thumbnailLoader = new AsyncThumbRetriever();
            if (thumbnailLoader != null) {
                thumbnailLoader.start();
            }
            if (thumbnailLoader != null) {
                thumbnailLoader.getLooper();
            }
        }
        View v = View.inflate(context, R.layout.dialog_recorded_videos, null);
        TextView textEmpty = v.findViewById(R.id.empty);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        Button btn = v.findViewById(R.id.remove_all);
        String recordingDirectory = Preferences.getRecordDir();
        File file = new File(recordingDirectory);

        adapter = new VideoAdapter();

        // A missing folder leaves the list empty, and the empty-state text below is then shown.
        if (file.exists()) {
            File[] videoFiles = file.listFiles(AppUtils.recordingFilter);
            boolean isEmpty;
            if (videoFiles == null || videoFiles.length == 0) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }
            if (!(!isEmpty)) {
            } else {
                // The second sort, by modification time in reverse, sets the final order, newest
                // first: files modified at 10, 30 and 20 end up as 30, 20, 10.
                Arrays.sort(videoFiles, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                Arrays.sort(videoFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                for (File videoFile : videoFiles) {
                    // The row title is the file name, extension included.
                    this.videoFiles.add(new RecordVideo(videoFile.getName(), videoFile));
                }
                // The adapter is attached only when files were found.
                recyclerView.setAdapter(adapter);

            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        // This checks the list, not the folder, so the empty state also shows after delete-all has
        // cleared the list.
        if (this.videoFiles.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
            textEmpty.setVisibility(View.VISIBLE);
        }
        // Delete-all receives the same folder that was listed here.
        btn.setOnClickListener(new DeleteAllClickListener(this, file));


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The close button releases the loaders, and the dismiss listener does the same on any
        // dismissal. Both can run for one close, because releaseLoaders skips a loader that is
        // already null.
        builder.setPositiveButton(R.string.close, new DialogCloseListener(this));
        builder.setOnDismissListener(new DialogDismissListener(this));
        builder.setView(v);
        dialog = builder.create();
        if (dialog != null) {
            dialog.show();
        }
    }

    // Drops pending requests and stops both loader threads.
    public static final void releaseLoaders(RecordedVideosDialog owner) {
        // Pending messages are removed and the request map is cleared before quit. Each field is
        // then nulled, so the next showDialog creates a fresh loader.
        if (owner.infoLoader != null) {
                if (owner.infoLoader.handler != null) owner.infoLoader.handler.removeMessages(0);
                owner.infoLoader.requestMap.clear();
        }
        if (owner.infoLoader != null) {
            owner.infoLoader.quit();
        }
        owner.infoLoader = null;


        if (owner.thumbnailLoader != null) {

                if (owner.thumbnailLoader.handler != null) owner.thumbnailLoader.handler.removeMessages(0);

                owner.thumbnailLoader.requestMap.clear();
        }
        if (owner.thumbnailLoader != null) {
            owner.thumbnailLoader.quit();
        }
        owner.thumbnailLoader = null;
    }

}
