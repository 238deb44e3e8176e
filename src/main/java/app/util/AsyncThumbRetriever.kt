/*
 * Builds video thumbnails for image views on a background thread. submitRequest stores the newest
 * video for each view in requestMap and posts a message carrying the view. The handler thread then
 * looks up whichever video is current for that view, makes a mini thumbnail from its file, caches
 * it on the video and posts an ImageViewUpdater to the main thread. Since the map keeps only the
 * latest request per view, a view rebound before its message runs gets the newer video's
 * thumbnail.
 */
package app.util

import android.annotation.SuppressLint
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.provider.MediaStore
import android.widget.ImageView
import app.recordings.ui.RecordVideo
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Handler thread with a message queue - retrieve maps for image views and generate the thumbnail.
 */
class AsyncThumbRetriever : HandlerThread("AsyncThumbRetriever") {
    fun submitRequest(target: ImageView, videoItem: RecordVideo?) {
        // A null video cancels pending work for the view: its queued message will find no entry
        // and do nothing.
        if (videoItem == null) {
            requestMap.remove(target)
        } else {
            requestMap[target] = videoItem
            handler?.obtainMessage(0, target)?.sendToTarget()
        }
    }

    override fun onLooperPrepared() {
        handler = RetrieverHandler(this)
        // Requests submitted before the handler existed were only stored.
        for (target in requestMap.keys) handler?.obtainMessage(0, target)?.sendToTarget()
    }

    override fun quit(): Boolean {
        quitting = true
        return super.quit()
    }

    private class RetrieverHandler(asyncThumbRetriever: AsyncThumbRetriever) : Handler() {
        private val retrieverRef = WeakReference(asyncThumbRetriever)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg != null && msg.what == 0) {
                // If the retriever has already been collected, the message is dropped.
                generateThumbnail(retrieverRef.get() ?: return, msg.obj as ImageView)
            }
        }

    }

    companion object {
        private fun generateThumbnail(thumbRetriever: AsyncThumbRetriever, target: ImageView) {
            val videoItem = thumbRetriever.requestMap[target] ?: return
            val thumbnail = ThumbnailUtils.createVideoThumbnail(
                videoItem.file.absolutePath,
                MediaStore.Video.Thumbnails.MINI_KIND)
            // If creating the thumbnail fails, any thumbnail cached earlier is kept, and the
            // updater still runs, with null.
            if (thumbnail != null) videoItem.thumbnail = thumbnail
            AppUtils.postOnMainThread(ImageViewUpdater(thumbRetriever, videoItem, target, thumbnail))
        }
    }

    @JvmField val requestMap = ConcurrentHashMap<ImageView, RecordVideo>()
    @JvmField var quitting = false
    @SuppressLint("HandlerLeak")
    @Volatile @JvmField var handler: Handler? = null
}
