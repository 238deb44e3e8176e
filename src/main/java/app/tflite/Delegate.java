package app.tflite;

/**
 * Implementations expose themselves only through a long handle.
 */
public interface Delegate {

    /**
     * Returns the native handle of this delegate.
     */
    long getNativeHandle();
}
