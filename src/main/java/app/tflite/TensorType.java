package app.tflite;

/** Tensor data types with their numeric codes. */
public enum TensorType {
    FLOAT32(1),
    INT32(2),
    UINT8(3),
    INT64(4),
    STRING(5);

    /**
     * Cached once, because values() returns a new array on every call.
     */
    public static final TensorType[] VALUES = values();

    public final int code;

    TensorType(int code) {
        this.code = code;
    }
}
