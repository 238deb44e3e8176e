/*
 * Stand-in for Firebase ML's text recognizer
 * (com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer), which is not served. Its
 * on-device recognizer hands the bitmap's luminance to Tesseract (English data from
 * FirebaseVision's data path) on one worker thread and gives the text back through a Task; when
 * Tesseract's data is missing, the Task fails. There is no cloud recognizer here.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.TessBaseAPI;

public final class FirebaseVisionTextRecognizer {

    /** A way of reading the text in an image. */
    public interface Recognizer {
        Task<FirebaseVisionText> processImage(FirebaseVisionImage image);
    }

    /** One Tesseract for the app, as its engine is not thread-safe. */
    private static OnDeviceRecognizer onDevice;

    public final Recognizer onDeviceRecognizer;
    /** Always null: no cloud recognition here. */
    public final Recognizer cloudRecognizer = null;

    private FirebaseVisionTextRecognizer(Recognizer onDeviceRecognizer) {
        this.onDeviceRecognizer = onDeviceRecognizer;
    }

    public static synchronized FirebaseVisionTextRecognizer create(FirebaseVision vision,
            FirebaseVisionCloudTextRecognizerOptions cloudOptions, boolean onDeviceEnabled) {
        if (!onDeviceEnabled) {
            return new FirebaseVisionTextRecognizer(null);
        }
        if (onDevice == null) {
            onDevice = new OnDeviceRecognizer(vision.dataPath);
        }
        return new FirebaseVisionTextRecognizer(onDevice);
    }

    private static final class OnDeviceRecognizer implements Recognizer {
        private final String dataPath;
        private final Executor worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "text-recognizer");
            thread.setDaemon(true);
            return thread;
        });
        private TessBaseAPI tesseract;

        OnDeviceRecognizer(String dataPath) {
            this.dataPath = dataPath;
        }

        @Override
        public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
            Bitmap bitmap = image.getBitmap();
            return Tasks.call(worker, () -> new FirebaseVisionText(read(bitmap)));
        }

        /** Runs on the worker thread only. */
        private String read(Bitmap bitmap) {
            if (tesseract == null) {
                TessBaseAPI api = new TessBaseAPI();
                if (api.Init(dataPath, "eng") != 0) {
                    api.close();
                    throw new IllegalStateException("No English text recognition data in " + dataPath);
                }
                tesseract = api;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Tesseract is given the luminance: on colour input its thresholding loses dark text
            // inside a coloured rim (a speed-limit sign's red ring), which gray input keeps.
            byte[] gray = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int r = (pixels[i] >> 16) & 0xff;
                int g = (pixels[i] >> 8) & 0xff;
                int b = pixels[i] & 0xff;
                gray[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
            }
            tesseract.SetImage(gray, width, height, 1, width);
            BytePointer text = tesseract.GetUTF8Text();
            try {
                return text == null ? "" : text.getString(StandardCharsets.UTF_8).trim();
            } finally {
                if (text != null) {
                    // The text is Tesseract's own allocation; JavaCPP's deallocate() leaves it.
                    org.bytedeco.tesseract.global.tesseract.TessDeleteText(text);
                }
            }
        }
    }
}
