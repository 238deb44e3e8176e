package app.detect;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public final class SpeakRunnable implements Runnable {
    public final String text;
    public final TtsManager speaker;

    public SpeakRunnable(TtsManager ttsManager, String str) {
        this.speaker = ttsManager;
        this.text = str;
    }

    @Override
    public final void run() {
        // API 21 and later take a Bundle and an utterance id, here the manager's hash. Older APIs
        // take the id in a map. QUEUE_ADD adds to the queue without flushing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String utteranceId = String.valueOf(this.speaker.hashCode());
            this.speaker.tts.speak(this.text, TextToSpeech.QUEUE_ADD, null, utteranceId);
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("utteranceId", "MessageId");
        this.speaker.tts.speak(this.text, TextToSpeech.QUEUE_ADD, hashMap);
    }
}
