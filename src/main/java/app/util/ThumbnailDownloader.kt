/*
 * Reads the duration and size of video files on a background thread and shows them in text views.
 * The handler takes messages with what 0 whose obj is a text view, and looks up that view's file
 * in requestMap. It reads metadata with one reused MediaMetadataRetriever, formats an info string
 * and posts a ViewTextUpdater to the main thread, or a ClearTextRunnable when reading fails. quit
 * releases the retriever before stopping the looper.
 */
package app.util

import android.annotation.SuppressLint
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.widget.TextView
import com.lorsabex.ugvassistant.App
import com.lorsabex.ugvassistant.R
import unnamed.ClearTextRunnable
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class ThumbnailDownloader : HandlerThread("ThumbnailDownloader") {
    /**
     * Until the looper runs, handler stays null and no request can be posted.
     */
    override fun onLooperPrepared() {
        handler = ThumbnailHandler(this)
    }

    override fun quit(): Boolean {
        quitting = true
        retriever?.release()
        retriever = null
        return super.quit()
    }

    private class ThumbnailHandler(downloader: ThumbnailDownloader) : Handler() {
        private val downloaderRef = WeakReference(downloader)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg != null && msg.what == 0) {
                // If the downloader has been collected, the message is dropped.
                handleRequest(downloaderRef.get() ?: return, msg.obj as TextView)
            }
        }
    }

    companion object {
        private fun handleRequest(downloader: ThumbnailDownloader, target: TextView) {
            // A view with no file entry is skipped.
            val resultFile = downloader.requestMap[target] ?: return
            try {
                if (downloader.retriever == null) downloader.retriever = MediaMetadataRetriever()
                try {
                    downloader.retriever?.setDataSource(App.getContext(), Uri.fromFile(resultFile))
                    val duration =
                        AppUtils.formatDuration(
                            downloader.retriever?.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION
                            )?.toLong() ?: 0
                        )
                    // Example: a 5,242,880-byte file gives 5120 KB and then 5.0 MB. Integer
                    // division first drops any remainder below a kilobyte.
                    val sizeKb =
                        resultFile.length() / 1024
                    val sizeMb = sizeKb / 1024.0
                    val info = App.getContext().getString(R.string.video_info, duration, sizeMb)
                    AppUtils.postOnMainThread(ViewTextUpdater(downloader, resultFile, target, info))
                } catch (e: Exception) {
                    // Code 0 means reading this file's metadata failed, for example when
                    // setDataSource rejects it.
                    AppUtils.postOnMainThread(ClearTextRunnable(0, downloader, resultFile, target))
                }
            } catch (e: IllegalStateException) {
                // Only exceptions from outside the inner try reach here, such as while creating
                // the retriever; those post code 1.
                AppUtils.postOnMainThread(ClearTextRunnable(1, downloader, resultFile, target))
            }
        }
    }

    @JvmField val requestMap = ConcurrentHashMap<TextView, File>()
    /**
     * Created along with the thread and reused for every request until quit releases it and sets
     * it to null.
     */
    internal var retriever: MediaMetadataRetriever? = MediaMetadataRetriever()
    @JvmField var quitting = false

    @SuppressLint("HandlerLeak")
    @JvmField var handler: Handler? = null
}
