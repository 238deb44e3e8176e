package app.processing

import android.Manifest
import android.content.Intent
import android.media.MediaScannerConnection
import android.text.format.DateFormat
import android.util.Log
import app.util.AppUtils
import app.util.Preferences
import camera.stream.StreamController
import com.lorsabex.ugvassistant.App
import com.lorsabex.ugvassistant.R
import com.lorsabex.ugvassistant.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

internal class VideoRecorderWrapper(
	@JvmField val recorder: StreamController,
	@JvmField val callback: RecorderCallback
) : CoroutineScope {

	/**
	 * Interface for notification of the recorder state change
	 */
	interface RecorderCallback {
		/**
		 * Called when the recorder changes its state
		 * @param recording Is recorder running or not
		 * @param restart Is recorder will be restarted immediately or not
		 */
		fun onStateChanged(recording: Boolean, restart: Boolean)
	}

	/**
	 * Timer which used for monitoring storage space used by captured media files
	 */
	private var stopTimerJob: Job? = null

	/**
	 * Directory for storing recorded video
	 */
	private var recordDir: File? = null

	/**
	 * Path for storing recorded video
	 */
	@JvmField val recordPath = Preferences.getRecordDir()

	/**
	 * Currently recording file
	 */
	@JvmField var currentFile: File? = null

	/**
	 * Date and time pattern for saving recorded media
	 */
	@JvmField val dateFormat = if (DateFormat.is24HourFormat(App.getContext()))
		/**
		 * Quoted h, m and s are literal text, so the file name has no colons; Locale.ENGLISH fixes
		 * digits and the AM/PM marker regardless of the device language.
		 */
		SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'ss's'", Locale.ENGLISH)
	else
		SimpleDateFormat("yyyy-MM-dd hh'h'mm'm'ss's' a", Locale.ENGLISH)

	/**
	 * launch runs on the main thread, and the storage checks are moved to Dispatchers.Default with
	 * withContext.
	 */
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.Main

	// ********************************************************************************************

	init {
		ensureRecordDir()
		// Check if previous broken videos exists
		recordDir?.listFiles(RegularFileFilter.INSTANCE)?.forEach {
			val name = it.name
			// Only leftover "Camrecord" files with the ".rectmp" extension are removed; scanning
			// afterwards lets the media store drop their entries.
			if (name.startsWith("Camrecord") && AppUtils.getFileExtension(name) == "rectmp") {
				it.delete()
				MediaScannerConnection.scanFile(App.getContext(), arrayOf(it.absolutePath), null, null)
			}
		}
	}

	/**
	 * Do checking for free space
	 */
	tailrec suspend fun ensureStorageSpace() {
		if (recorder.recording) {
			var availSize = AppUtils.getAvailableSpace(recordPath)
			// Recorded file size
			val cSize = currentFile!!.length()
			// Check "Max files" parameter
			recordDir?.let { recordDir ->
				val foundFiles = recordDir.listFiles(AppUtils.recordingFilter)
				if (foundFiles != null) {
					var files: Array<File> = foundFiles
					// Deletes the oldest recordings until fewer than getVideoCount remain; with a
					// limit of 10 and 10 files, one is removed and 9 are left.
					while (files.size >= Preferences.getVideoCount()) {
						var oldestTime = Long.MAX_VALUE
						var oldestFile: File? = null
						for (file in files) {
							// The oldest file is chosen by lastModified; on equal times the first
							// one listed is kept.
							if (file.lastModified() < oldestTime) {
								oldestTime = file.lastModified()
								oldestFile = file
							}
						}
						if (oldestFile != null) {
							// Delete the oldest record
							oldestFile.delete()
							MediaScannerConnection.scanFile(App.getContext(), arrayOf(oldestFile.absolutePath), null, null)
						}

						// The listing is taken again after each delete; a null listing ends the
						// loop.
						files = this@VideoRecorderWrapper.recordDir?.listFiles(AppUtils.recordingFilter) ?: break // Continue checking
					}

					// Check "Limit storage" parameter
					var curSize = AppUtils.getFolderSize(this@VideoRecorderWrapper.recordDir)

					// The emptiness check ends the loop when the folder is still over the limit
					// but no recordings are left to remove.
					while (curSize > Preferences.getVideoSpace() && files.isNotEmpty()) {
						var oldestTime = Long.MAX_VALUE
						var oldestFile: File? = null
						for (file in files) {
							if (file.lastModified() < oldestTime) {
								oldestTime = file.lastModified()
								oldestFile = file
							}
						}
						if (oldestFile != null) {
							oldestFile.delete()
							MediaScannerConnection.scanFile(App.getContext(), arrayOf(oldestFile.absolutePath), null, null)
						}
						curSize = AppUtils.getFolderSize(this@VideoRecorderWrapper.recordDir)
						files = this@VideoRecorderWrapper.recordDir?.listFiles(AppUtils.recordingFilter) ?: break // Continue checking
					}
				}
			}

			// Check free space
			if (!Preferences.isRecordAutoRemove()) {
				// Auto remove is disabled
				if (availSize < Preferences.getRecordMinCardSize()) {
					stopRecorder(2) // No space left
					return
				}
			} else {
				// Auto remove is enabled
				if (availSize < 5242880L) { // Less then 5 Mb - stop recording
					stopRecorder(4) // Emergency stop
					return
				}
				// With 20 MB free, the oldest recordings are removed one at a time until at least
				// 30 MB is free; an empty folder stops the recorder with cause 2.
				if (availSize < 31457280L) {
					// Remove the oldest records until 30 Mb are free
					var oldestTime: Long
					var oldestFile: File?
					while (availSize < 31457280L) {
						val files = recordDir?.listFiles(AppUtils.recordingFilter)
						if (files != null) {
							if (files.isEmpty()) {
								stopRecorder(2) // No space left
								return
							}

							oldestTime = Long.MAX_VALUE
							oldestFile = null

							for (file in files) {
								if (file.lastModified() < oldestTime) {
									oldestTime = file.lastModified()
									oldestFile = file
								}
							}
							if (oldestFile != null) {
								oldestFile.delete()
								MediaScannerConnection.scanFile(App.getContext(), arrayOf(oldestFile.absolutePath), null, null)
							}
							availSize = AppUtils.getAvailableSpace(recordPath)
						} else {
							// Can't clean this folder, can't do any more for cleaning purposes
							availSize = AppUtils.getAvailableSpace(recordPath)
							// When the folder cannot be listed, nothing can be removed, so the
							// recorder stops unless free space has recovered.
							if (availSize < 31457280L) {
								stopRecorder(2) // No space left
								return
							}
						}
					}
				}
			}

			// Stop recording if file exceed max set size, but only if fragment recording is disabled
			if (!Preferences.isFragmentRecording() && cSize >= Preferences.getRecordMaxSize()) {
				stopRecorder(1) // File size exceeded
				return
			}
		}

		// Check again after a delay
		delay(500L)

		// Each pass calls itself again after the delay, so polling goes on until a stop returns
		// early or stopTimerJob is cancelled; passes made while not recording only wait and
		// repeat. The call is a tail call, compiled as a loop, so passes keep no frames.
		ensureStorageSpace()
	}

	/**
	 * Stops recording, the recording is restarted if fragment recording is enabled
	 */
	fun stopRecording() {
		val stopCause = if (Preferences.isFragmentRecording()) {
			// Set before stopping so that the state callback reports restart = true and a new file
			// follows.
			recorder.restartPending = true // Stop, but create a new file
			5
		} else
			0
		stopRecorder(stopCause)
	}

	fun recorderStarted() {
		// Post confirmation log text
		AppUtils.postLongMessage(App.getContext().getString(R.string.record_start))

		notifyState(true)

		// Setup timer for creating of file breakpoint
		stopTimerJob?.cancel()
		Log.i("VideoRecorderWrapper", "shouldStopVideoRecordingTimer before 1")
		stopTimerJob = launch {
			Log.i("VideoRecorderWrapper", "shouldStopVideoRecordingTimer before 2")
			withContext(Dispatchers.Default) {
				Log.i("VideoRecorderWrapper", "shouldStopVideoRecordingTimer before 3")
				ensureStorageSpace()
			}
		}
	}

	fun createRecordFile() {
		ensureRecordDir()

		currentFile = File(recordDir, "Camrecord " + dateFormat.format(Date()) + ".rectmp")

		recorder.setOutputFile(currentFile!!)
	}

	fun prepareRecording() {
		// Cleared so that a fresh start reports restart = false.
		recorder.restartPending = false

		if (Preferences.isRecordAudio() && !AppUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
			// No audio capture permission
			if (!App.initialized) {
				// Start activity for request permissions
				App.getContext().startActivity(Intent(App.getContext(), MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
			}
			AppUtils.sendLocalBroadcastAction("com.lorsabex.ugvassistant.permission_audio")
			return
		}

		// Calling this while recording stops it with cause 3 instead of starting.
		if (recorder.recording) {
			stopRecorder(3)
		} else {
			val availSize = AppUtils.getAvailableSpace(recordPath)
			if (availSize < Preferences.getRecordMinCardSize()) {
				// Not enough memory to start recording
				notifyState(false)
				AppUtils.postLongMessage(
					App.getContext().getString(
						R.string.record_minimum_memory,
						Preferences.getRecordMinCardSize() / 1024 / 1024,
						availSize / 1024 / 1024
					)
				)
			} else {
				createRecordFile()
			}
		}
	}

	/**
	 * Stops recorder in a right way.
	 * @param cause Why recording is stopped.
	 */
	fun stopRecorder(cause: Int) {
		if (recorder.recording) {
			// Stop storage monitor timer
			stopTimerJob?.cancel()
			stopTimerJob = null
			// Stop video recorder
			recorder.stop(cause)
		}
	}

	fun ensureRecordDir() {
		if (recordDir == null) {
			recordDir = File(recordPath)
		}

		recordDir?.run {
			when {
				!exists() -> {
					mkdirs() // Create directory
					MediaScannerConnection.scanFile(App.getContext(), arrayOf(recordPath), null, null) // Scan for creating its virtual file in the system
				}
				// A plain file at the record path is replaced with a directory.
				!isDirectory -> {
					delete() // Delete the file stored at the directory path
					mkdirs() // Create directory
					MediaScannerConnection.scanFile(App.getContext(), arrayOf(recordPath), null, null) // Scan for creating its virtual file in the system
				}
			}
		}
	}

	fun notifyState(value: Boolean) {
		if (App.initialized) {
			// The restart flag is read when the task runs on the main thread, not when it is
			// posted, so a later change to restartPending is what the callback sees.
			AppUtils.postOnMainThread(DeferredFlagTask(this, value))
		}
	}
}
