/*
 * Stand-in for the camera recording library's camera settings (the library is not served and
 * can't be identified). CameraSource applies a ConfigBuilder when it opens the camera.
 */
package camera.config;

import android.content.Context;

import app.camera.core.CameraSource;

public final class CameraSettings {

    private CameraSettings() {
    }

    public static class ConfigBuilder {
        public final Context context;
        /** Without it the stream opens no camera and delivers no frames. */
        public boolean enabled;
        /** Clockwise degrees (0, 90, 180, 270) from the camera's picture to the display's. */
        public int rotation;
        /** Preview frame rate range; the camera's supported range that holds it is used. */
        public TimeRange timeRange;
        /** One of Camera.Parameters.FOCUS_MODE_*; used when the camera supports it. */
        public String focusMode;
        /** Picks the preview size and receives the overlay setup call and every frame. */
        public CameraSource.Callback customConfigurer;

        public ConfigBuilder(Context context) {
            this.context = context;
        }

        public ConfigBuilder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }
    }
}
