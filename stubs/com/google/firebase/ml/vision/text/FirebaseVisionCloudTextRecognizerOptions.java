/*
 * Stand-in for Firebase ML's cloud text recognizer options
 * (com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions), which are not
 * served. There is no cloud recognition here, so they carry nothing.
 */
package com.google.firebase.ml.vision.text;

public final class FirebaseVisionCloudTextRecognizerOptions {
    private FirebaseVisionCloudTextRecognizerOptions() {
    }
}
