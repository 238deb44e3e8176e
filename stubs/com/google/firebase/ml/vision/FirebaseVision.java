/*
 * Stand-in for Firebase ML's vision entry point (com.google.firebase.ml.vision.FirebaseVision),
 * which is not served. Its one instance knows where the text recognizer finds Tesseract's English
 * data: the folder named by TESSDATA_PREFIX, else the first of Debian's tesseract-ocr-eng folders
 * that holds eng.traineddata.
 */
package com.google.firebase.ml.vision;

import java.io.File;

public final class FirebaseVision {
    private static final String[] DATA_PATHS = {
            "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata", "/usr/share/tessdata"};
    private static FirebaseVision instance;

    /** Folder of Tesseract's language data. */
    public final String dataPath;

    private FirebaseVision(String dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * Needs no FirebaseApp and never throws here, unlike Firebase ML, whose getInstance() throws
     * IllegalStateException while the default app is not initialized.
     */
    public static synchronized FirebaseVision getInstance() {
        if (instance == null) {
            String path = System.getenv("TESSDATA_PREFIX");
            if (path == null) {
                path = DATA_PATHS[0];
                for (String candidate : DATA_PATHS) {
                    if (new File(candidate, "eng.traineddata").isFile()) {
                        path = candidate;
                        break;
                    }
                }
            }
            instance = new FirebaseVision(path);
        }
        return instance;
    }
}
