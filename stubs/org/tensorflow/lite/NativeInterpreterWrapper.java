/*
 * Stand-in for TensorFlow Lite's interpreter engine (org.tensorflow.lite.NativeInterpreterWrapper),
 * whose natives exist only for Android. It keeps the model buffer and one Tensor per input and
 * output slot, but runs no model: run() fills the caller's output arrays only with the outputs
 * given through setOutputs (a test's own call). With none given, the outputs stay as the caller
 * made them, so nothing is found. It holds no native objects: the handle fields stay 0, the
 * delegate list stays empty, and numThreads and delete have nothing to set or free.
 */
package org.tensorflow.lite;

import app.tflite.Delegate;
import app.tflite.Interpreter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class NativeInterpreterWrapper {
    private static volatile Map<Integer, Object> givenOutputs;

    public long errorHandle;
    public long modelHandle;
    public long interpreterHandle;
    public ByteBuffer modelByteBuffer;
    public Tensor[] inputTensors = new Tensor[0];
    public Tensor[] outputTensors = new Tensor[0];
    public boolean isMemoryAllocated;
    public final List<Delegate> delegates = new ArrayList<>();

    /** options: always null from its caller, so none are read. */
    public NativeInterpreterWrapper(ByteBuffer modelByteBuffer, Interpreter.Options options) {
        this.modelByteBuffer = modelByteBuffer;
    }

    /**
     * Sets what every later run() of every interpreter writes into the caller's outputs, by output
     * index: arrays of the outputs' shapes (null: no outputs, nothing found).
     */
    public static void setOutputs(Map<Integer, Object> outputs) {
        givenOutputs = outputs;
    }

    public static void numThreads(long interpreterHandle, int numThreads) {
    }

    public static void delete(long errorHandle, long modelHandle, long interpreterHandle) {
    }

    public void run(Object[] inputs, Map<Integer, Object> outputs) {
        // Null or empty inputs give no IllegalArgumentException here, unlike TensorFlow Lite's
        // run; inputs are held but never checked against the model.
        inputTensors = slots(inputTensors, inputs.length);
        for (int i = 0; i < inputs.length; i++) {
            inputTensors[i].data = inputs[i];
        }
        isMemoryAllocated = true;
        Map<Integer, Object> given = givenOutputs;
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            int index = output.getKey();
            // Any output index just grows outputTensors here, while TensorFlow Lite's run rejects
            // an index outside the model's output count.
            outputTensors = slots(outputTensors, index + 1);
            Object value = given == null ? null : given.get(index);
            if (value != null) {
                copy(value, output.getValue());
            }
            outputTensors[index].data = output.getValue();
        }
    }

    private static Tensor[] slots(Tensor[] tensors, int count) {
        Tensor[] result = tensors.length < count ? Arrays.copyOf(tensors, count) : tensors;
        for (int i = 0; i < count; i++) {
            if (result[i] == null) {
                result[i] = new Tensor();
            }
        }
        return result;
    }

    /** Copies a (nested) primitive array into one of the same shape. */
    private static void copy(Object from, Object to) {
        if (to.getClass().getComponentType().isArray()) {
            for (int i = 0; i < Array.getLength(to); i++) {
                copy(Array.get(from, i), Array.get(to, i));
            }
        } else {
            System.arraycopy(from, 0, to, 0, Array.getLength(to));
        }
    }
}
