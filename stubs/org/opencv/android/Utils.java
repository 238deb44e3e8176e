/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils: bytedeco's copy of this class
 * calls JNI functions that its Linux natives don't hold. This one converts between Bitmap pixels
 * (ARGB ints) and RGBA or gray Mats in Java, and decodes image resources with Imgcodecs.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class Utils {

    public static Mat loadResource(Context context, int resourceId, int flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        MatOfByte encoded = new MatOfByte(bytes.toByteArray());
        Mat decoded = Imgcodecs.imdecode(encoded, flags);
        encoded.release();
        return decoded;
    }

    /** Fills mat with the bitmap as 8-bit RGBA. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        // unPremultiplyAlpha is never read here, while OpenCV's bitmapToMat un-premultiplies the
        // colors when it is true.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            rgba[4 * i] = (byte) (pixel >> 16);
            rgba[4 * i + 1] = (byte) (pixel >> 8);
            rgba[4 * i + 2] = (byte) pixel;
            rgba[4 * i + 3] = (byte) (pixel >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes an 8-bit gray, RGB or RGBA mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        // premultiplyAlpha is never read here, while OpenCV's matToBitmap multiplies the colors by
        // alpha when it is true.
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        byte[] data = new byte[width * height * channels];
        // Mat.get copies a non-continuous mat (a submat) row by row.
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels >= 3 ? data[i * channels + 1] & 0xff : r;
            int b = channels >= 3 ? data[i * channels + 2] & 0xff : r;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
