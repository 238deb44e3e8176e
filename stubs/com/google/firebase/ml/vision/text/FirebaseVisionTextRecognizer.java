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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.TessBaseAPI;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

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
     * The crop as Tesseract is given it: its text black on white. A pixel's brightness is its
     * brightest channel, so coloured marks such as a speed-limit sign's red rim count as light and
     * only dark text stays dark. Text is darker than half the level that Otsu's method puts between
     * the crop's dark and light parts; dark parts that reach the crop's edge (what lies around a
     * sign) are left out. Scaled to SIZE, up or down, a speed-limit sign's digits, a third of the
     * sign high, are about 26 pixels high, which Tesseract reads well; a white border of a fifth
     * of the height keeps the text clear of the page's edge.
     */
    private static Mat page(Bitmap bitmap) {
        Mat image = new Mat();
        Utils.bitmapToMat(bitmap, image, false);
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB);
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGB2HSV);
        Mat brightness = new Mat();
        Core.extractChannel(image, brightness, 2);
        double otsu = Imgproc.threshold(brightness, image, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Mat ink = new Mat();
        Core.copyMakeBorder(brightness, ink, 1, 1, 1, 1, Core.BORDER_CONSTANT, new Scalar(0));
        Imgproc.threshold(ink, ink, (int) otsu / 2, 255, Imgproc.THRESH_BINARY_INV);
        // the frame of ink added around the crop joins every dark part that reaches its edge
        Imgproc.floodFill(ink, new Mat(), new Point(0, 0), new Scalar(0), null, new Scalar(0), new Scalar(0), 4);
        Mat text = new Mat();
        Core.bitwise_not(ink.submat(1, ink.rows() - 1, 1, ink.cols() - 1), text);
        // Every image is shrunk or enlarged to 80 pixels on its longer side, so only a short,
        // large text reads well; a page of small print is not read as Firebase ML would read it.
        double scale = (double) SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Imgproc.resize(text, text, new Size(), scale, scale, Imgproc.INTER_LINEAR);
        int border = text.rows() / 5;
        Mat page = new Mat();
        Core.copyMakeBorder(text, page, border, border, border, border, Core.BORDER_CONSTANT, new Scalar(255));
        image.release();
        brightness.release();
        ink.release();
        text.release();
        return page;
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
            Mat page = page(bitmap);
            byte[] bytes = new byte[(int) page.total()];
            page.get(0, 0, bytes);
            tesseract.SetImage(bytes, page.cols(), page.rows(), 1, page.cols());
            page.release();
            BytePointer text = tesseract.GetUTF8Text();
            try {
                // Only the plain text comes back, trimmed; Firebase ML's result also splits it
                // into blocks, lines and elements with their bounding boxes.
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
