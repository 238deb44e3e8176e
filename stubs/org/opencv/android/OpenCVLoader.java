/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which exists only for
 * Android. Here the OpenCV Java API comes from org.bytedeco:opencv, and init() loads its natives
 * for this machine.
 */
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    public static boolean init() {
        Loader.load(opencv_java.class);
        return true;
    }
}
