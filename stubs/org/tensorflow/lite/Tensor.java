/*
 * Stand-in for TensorFlow Lite's tensor (org.tensorflow.lite.Tensor), whose natives exist only
 * for Android: one input or output slot of the NativeInterpreterWrapper stand-in, holding the
 * array or buffer that last went through it until it is closed.
 */
package org.tensorflow.lite;

public final class Tensor {
    public Object data;

    /**
     * Frees no native tensor, unlike TensorFlow Lite's close; it only drops data.
     */
    public void close() {
        data = null;
    }
}
