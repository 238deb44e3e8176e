/*
 * Stand-in for the camera recording library's recording listener (the library is not served and
 * can't be identified). StreamController calls it on its handler.
 */
package app.camera.record;

public interface RecordListener {

    /** A recording has started: its output file is open and frames go into it. */
    void onReady();

    /** The recording has lasted maxVideoDuration; the listener ends it with StreamController.stop. */
    void onMaxDuration();

    /**
     * The recording has ended and its file is closed. cause: the one given to StreamController.stop
     * (0 length, 1 size, 2 and 4 space, 3 user, 5 fragment).
     */
    void onRecordingStopped(int cause);
}
