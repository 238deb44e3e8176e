/*
 * Wraps a NativeInterpreterWrapper built from a mapped model buffer and tears it down on close.
 * The wrapper field is the only state the methods share. setNumThreads and checkNotClosed refuse
 * to run once it is null. close sets it to null as its last step, so a second close does nothing,
 * including the one made from finalize.
 */
package app.tflite;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.NativeInterpreterWrapper;
import org.tensorflow.lite.Tensor;

public final class Interpreter implements AutoCloseable {

    /** A set of options for controlling the behavior of interpreter. */
    public static class Options {
        public int numThreads = -1;
        public boolean useNNAPI = false;
        public boolean allowFp16PrecisionForFp32 = false;
        public final List<Delegate> delegates = new ArrayList<>();
    }

    /**
     * Initializes a {@code Interpreter}.
     *
     * @param mappedByteBuffer a MappedByteBuffer of a pre-trained TensorFlow Lite model.
     */
    @Deprecated
    public Interpreter(MappedByteBuffer mappedByteBuffer) {
        wrapper = new NativeInterpreterWrapper(mappedByteBuffer, null);
    }

    /**
     * Sets the number of threads to be used for ops that support multi-threading.
     */
    @Deprecated
    public void setNumThreads(int numThreads) {
        // The field is copied into a local once, so the null check and the native call below use
        // the same wrapper reference.
        NativeInterpreterWrapper wrapper = this.wrapper;
        if (wrapper == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        // The static setter receives the wrapper's native interpreter handle, not the wrapper
        // object.
        NativeInterpreterWrapper.numThreads(wrapper.interpreterHandle, numThreads);
    }

    /** Release resources associated with the {@code Interpreter}. */
    @Override
    public void close() {
        NativeInterpreterWrapper wrapper = this.wrapper;
        if (wrapper != null) {
            // release both tensor arrays before the native handles
            for (int i = 0; i < wrapper.inputTensors.length; i++) {
                // Null slots are skipped, and each slot is set to null right after its tensor is
                // closed, so no tensor is closed twice.
                Tensor tensor = wrapper.inputTensors[i];
                if (tensor != null) {
                    tensor.close();
                    wrapper.inputTensors[i] = null;
                }
            }
            for (int i = 0; i < wrapper.outputTensors.length; i++) {
                Tensor tensor = wrapper.outputTensors[i];
                if (tensor != null) {
                    tensor.close();
                    wrapper.outputTensors[i] = null;
                }
            }
            // Right after delete, the handles are zeroed and the buffer and delegate list are
            // dropped, so the wrapper keeps no reference to the freed native objects.
            NativeInterpreterWrapper.delete(wrapper.errorHandle, wrapper.modelHandle, wrapper.interpreterHandle);
            wrapper.errorHandle = 0L;
            wrapper.modelHandle = 0L;
            wrapper.interpreterHandle = 0L;
            wrapper.modelByteBuffer = null;
            wrapper.isMemoryAllocated = false;
            wrapper.delegates.clear();
            this.wrapper = null;
        }
    }

    public NativeInterpreterWrapper wrapper;

    /**
     * Runs the same closed-state check as setNumThreads, for callers that must fail before they
     * touch wrapper.
     */
    public final void checkNotClosed() {
        if (wrapper == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Closes the interpreter when it is collected even if its owner never called close;
        // super.finalize still runs if close throws.
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}
