/*
 * Stand-in for Firebase ML's text recognizer
 * (com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer), which is not served. Its
 * on-device recognizer hands the bitmap to Tesseract (English data from FirebaseVision's data path)
 * on one worker thread, as black text on white in a white border at a height Tesseract reads well,
 * and gives the text back through a Task; when Tesseract's data is missing, the Task fails. There
 * is no cloud recognizer here.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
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

    /** The length, in pixels, of a crop's longer side as Tesseract is given it. */
    private static final int SIZE = 80;

    /**
     * Which pixels of the crop are text: dark ones, not touching the crop's edge. A pixel's
     * brightness is its brightest channel, so coloured marks such as a speed-limit sign's red rim
     * count as light and only dark text stays dark. Text is darker than half the level that Otsu's
     * method puts between the crop's dark and light parts; dark parts that reach the crop's edge
     * (what lies around a sign) are left out.
     */
    private static boolean[] ink(int[] pixels, int width, int height) {
        int[] brightness = new int[pixels.length];
        int[] histogram = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            brightness[i] = Math.max((pixel >> 16) & 0xff, Math.max((pixel >> 8) & 0xff, pixel & 0xff));
            histogram[brightness[i]]++;
        }
        int level = otsu(histogram, pixels.length) / 2;
        boolean[] ink = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            ink[i] = brightness[i] <= level;
        }
        ArrayDeque<Integer> edge = new ArrayDeque<>();
        for (int x = 0; x < width; x++) {
            edge.add(x);
            edge.add((height - 1) * width + x);
        }
        for (int y = 0; y < height; y++) {
            edge.add(y * width);
            edge.add(y * width + width - 1);
        }
        while (!edge.isEmpty()) {
            int i = edge.poll();
            if (!ink[i]) continue;
            ink[i] = false;
            int x = i % width;
            if (x > 0) edge.add(i - 1);
            if (x < width - 1) edge.add(i + 1);
            if (i >= width) edge.add(i - width);
            if (i < pixels.length - width) edge.add(i + width);
        }
        return ink;
    }

    /** Otsu's method: the level that best parts the histogram into a dark and a light class. */
    private static int otsu(int[] histogram, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * histogram[i];
        long dark = 0;
        long darkSum = 0;
        double best = -1;
        int level = 0;
        for (int i = 0; i < 256; i++) {
            dark += histogram[i];
            long light = total - dark;
            if (dark == 0) continue;
            if (light == 0) break;
            darkSum += (long) i * histogram[i];
            double apart = (double) darkSum / dark - (double) (sum - darkSum) / light;
            double between = (double) dark * light * apart * apart;
            if (between > best) {
                best = between;
                level = i;
            }
        }
        return level;
    }

    /** How much of the crop around (x, y) is text, interpolated between its four nearest pixels. */
    private static double coverage(boolean[] ink, int width, int height, double x, double y) {
        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);
        double right = x - left;
        double below = y - top;
        return (1 - below) * ((1 - right) * at(ink, width, height, left, top) + right * at(ink, width, height, left + 1, top))
                + below * ((1 - right) * at(ink, width, height, left, top + 1) + right * at(ink, width, height, left + 1, top + 1));
    }

    private static int at(boolean[] ink, int width, int height, int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return ink[y * width + x] ? 1 : 0;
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
            boolean[] ink = ink(pixels, width, height);
            // Scaled to SIZE, up or down: a speed-limit sign's digits, a third of the sign high, are
            // then about 26 pixels high, which Tesseract reads well; a white border of a fifth of
            // the height keeps the text clear of the page's edge.
            double scale = (double) SIZE / Math.max(width, height);
            int scaledWidth = (int) Math.round(width * scale);
            int scaledHeight = (int) Math.round(height * scale);
            int border = scaledHeight / 5;
            int pageWidth = scaledWidth + 2 * border;
            int pageHeight = scaledHeight + 2 * border;
            byte[] page = new byte[pageWidth * pageHeight];
            Arrays.fill(page, (byte) 255);
            for (int y = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++) {
                    page[(y + border) * pageWidth + x + border] = (byte) Math.round(
                            255 * (1 - coverage(ink, width, height, (x + 0.5) / scale - 0.5, (y + 0.5) / scale - 0.5)));
                }
            }
            tesseract.SetImage(page, pageWidth, pageHeight, 1, pageWidth);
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
