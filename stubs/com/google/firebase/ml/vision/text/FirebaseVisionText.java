/*
 * Stand-in for Firebase ML's recognized text (com.google.firebase.ml.vision.text.FirebaseVisionText),
 * which is not served: the text read from an image, lines separated by newlines.
 */
package com.google.firebase.ml.vision.text;

public final class FirebaseVisionText {
    private final String text;

    public FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
