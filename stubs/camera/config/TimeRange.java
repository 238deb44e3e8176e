/*
 * Stand-in for the camera recording library's frame rate range (the library is not served and
 * can't be identified): frames per second times 1000, as Camera.Parameters.setPreviewFpsRange
 * takes them.
 */
package camera.config;

public class TimeRange {
    public final int min;
    public final int max;

    public TimeRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
