/*
 * Clears the spoken flag for one sign type in its TtsManager, so that sign can be announced again
 * once this runs.
 */
package app.detect;

public final class SignResetTask implements Runnable {

    public final int signType;
    public final TtsManager ttsManager;

    public SignResetTask(TtsManager ttsManager, int signType) {
        this.ttsManager = ttsManager;
        this.signType = signType;
    }

    @Override
    public final void run() {
        this.ttsManager.signSpoken[this.signType] = false;
    }
}
