/*
 * Runs an object detection model read from the app's assets on a bitmap of up to 300×300 pixels
 * and returns the detections that pass per-type score and size rules. create maps the model,
 * allocates the input buffer, the pixel array and the output arrays, and sets the interpreter to
 * one thread. recognizeImage then fills the input through a native conversion, runs the
 * interpreter with four outputs and filters the up to ten results. The returned list is the same
 * instance on every call and is cleared by the next call.
 */
package com.lorsabex.ugvassistant.detectmodules.obstacledetection;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import app.vision.Detections;
import app.vision.VehicleRect;

import app.tflite.Interpreter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.tensorflow.lite.NativeInterpreterWrapper;

public final class TFLiteObjectDetection implements Detections {
    private TFLiteObjectDetection() {
    }

    public Vector<String> labels = new Vector<>();
    public int[] pixels;
    public ByteBuffer imgData;
    public Interpreter interpreter;

    public Object[] inputArray;
    @SuppressLint("UseSparseArrays")
    public final HashMap<Integer, Object> outputMap = new HashMap<>();

    public float[][][] boxes;
    public float[][] classes;
    public float[][] scores;
    public float[] numDetections;
    public ArrayList<Detection> recognitions;
    public int availableProcessors;
    public int numThreads = 1;

    public static TFLiteObjectDetection create(AssetManager assetManager) throws IOException {
        TFLiteObjectDetection d = new TFLiteObjectDetection();
        d.recognitions = new ArrayList<>(10);

        // The mapped model stays readable after the descriptor, stream and channel are closed.
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd("detect.tflite");
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
             FileChannel fileChannel = inputStream.getChannel()) {
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // The asset region is mapped by its start offset and declared length, and any failure
            // is rethrown as a RuntimeException that wraps the cause.
            d.interpreter = new Interpreter(fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // One byte per colour channel for 300×300 pixels, 270,000 bytes in all; the 90,000-entry
        // pixel array also limits the input bitmap to 300×300.
        d.imgData = ByteBuffer.allocateDirect(3 * 300 * 300);
        d.imgData.order(ByteOrder.nativeOrder());
        d.inputArray = new Object[]{
                d.imgData
        };

        d.pixels = new int[300 * 300];
        d.availableProcessors = Runtime.getRuntime().availableProcessors();
        NativeInterpreterWrapper wrapper = d.interpreter.wrapper;
        if (wrapper == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        NativeInterpreterWrapper.numThreads(wrapper.interpreterHandle, d.numThreads);
        // Shapes match the model's outputs: up to 10 detections, each with 4 box coordinates, a
        // class and a score, plus one detection count.
        d.boxes = new float[1][10][4];
        d.classes = new float[1][10];
        d.scores = new float[1][10];
        d.numDetections = new float[1];

        return d;
    }

    public List<Detection> recognizeImage(Bitmap bitmap) {
        // Convert the bitmap pixels into the model's input buffer.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        rgbIntToByte(pixels, imgData);

        boxes = new float[1][10][4];
        classes = new float[1][10];
        scores = new float[1][10];
        numDetections = new float[1];

        // Outputs: 0 boxes, 1 classes, 2 scores, 3 number of detections.
        outputMap.clear();
        outputMap.put(0, boxes);
        outputMap.put(1, classes);
        outputMap.put(2, scores);
        outputMap.put(3, numDetections);

        // Run the inference call.
        interpreter.checkNotClosed();
        interpreter.wrapper.run(inputArray, outputMap);

        recognitions.clear();
        // Keep the detections that pass the thresholds,
        // scaled back to the input size.
        for (int i = 0; i < 10; ++i) {

            final int labelOffset = 1;

            // Model classes start at 0, types start at 1.
            //Type should be between 1 and 8
            int type = (int) classes[0][i] + labelOffset;
            // Example: model class 6 gives type 7, while class 8 or above gives type 9 or more and
            // is dropped.
            if (type < 1 || type > 8) {
                continue;
            }
            float score = scores[0][i];

            // Minimum scores are 0.56 for type 1, 0.68 for type 7 and 0.52 for the other types.
            if (type != 1 && type != 7) {
                if (score < 0.52f)
                    continue;
            } else if (type == 1) {
                if (score < 0.56f) {
                    continue;
                }
            } else if (type == 7) {
                if (score < 0.68f) {
                    continue;
                }
            }

            // Boxes come as normalized top, left, bottom, right; they are reordered into RectF's
            // left, top, right, bottom and scaled to 300 pixels, so [0.1, 0.2, 0.5, 0.6] becomes
            // (60, 30, 180, 150).
            RectF detection =
                    new RectF(
                            boxes[0][i][1] * 300,
                            boxes[0][i][0] * 300,
                            boxes[0][i][3] * 300,
                            boxes[0][i][2] * 300);

            // Boxes wider than 260 or taller than 280 need a score of at least 0.69.
            if ((detection.width() > 260 || detection.height() > 280) && score < 0.69f) {
                continue;
            }
            // A box is dropped as too small only when both sides are under 6, so a 4×50 box is
            // kept.
            if (detection.width() < 6 && detection.height() < 6) {
                continue;
            }

            // Each kept detection gets its own new VehicleRect.
            recognitions.add(new Detection(type, null, score, detection, new VehicleRect()));
        }
        return recognitions;
    }

    /**
     * Fills byteBuffer in native code from the ARGB pixel ints that getPixels produced; this is
     * the input the interpreter reads.
     */
    public final native void rgbIntToByte(int[] pixels, ByteBuffer byteBuffer);
}
