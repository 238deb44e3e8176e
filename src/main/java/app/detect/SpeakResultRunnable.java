package app.detect;

import d.d.b.d_2;
import d.d.b.g;

public final class SpeakResultRunnable implements Runnable {
    public final g payload;
    public final TtsManager speaker;

    public SpeakResultRunnable(TtsManager ttsManager, g gVar) {
        this.speaker = ttsManager;
        this.payload = gVar;
    }

    @Override
    public final void run() {
        TtsManager ttsManager = this.speaker;
        String str = (String) this.payload.a;
        // A null text ends in a NullPointerException from throw null, so speakFor is never reached
        // with null.
        if (str == null) {
            d_2.a();
            throw null;
        }
        TtsManager.speakFor(ttsManager, str);
    }
}
