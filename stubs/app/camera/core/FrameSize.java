/*
 * Stand-in for the camera recording library's frame size (the library is not served and can't be
 * identified): a width and a height in pixels.
 */
package app.camera.core;

public class FrameSize {
    public final int width;
    public final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
