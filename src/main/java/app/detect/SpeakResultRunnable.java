package app.detect;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SpeakResultRunnable implements Runnable {
    public final Ref.ObjectRef payload;
    public final TtsManager speaker;

    public SpeakResultRunnable(TtsManager ttsManager, Ref.ObjectRef text) {
        this.speaker = ttsManager;
        this.payload = text;
    }

    @Override
    public final void run() {
        String str = (String) this.payload.element;
        // A null text ends in a NullPointerException from throw null, so speak is never reached
        // with null.
        if (str == null) {
            Intrinsics.checkNotNull(str);
            throw null;
        }
        this.speaker.speak(str);
    }
}
