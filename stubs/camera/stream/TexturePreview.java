/*
 * Stand-in for the camera recording library's texture preview (the library is not served and
 * can't be identified): the preview a stream shows on a TextureView's SurfaceTexture. The stream
 * opens its camera with configBuilder and keeps the open camera in camera.
 */
package camera.stream;

import app.camera.core.CameraSource;
import camera.config.CameraSettings;

public class TexturePreview implements PreviewSurface {
    public CameraSettings.ConfigBuilder configBuilder;
    /** The open camera; null before the stream starts, after release, or without a camera. */
    public CameraSource camera;

    /** previewConfig: the view's configuration, of which the stand-in needs nothing. */
    public TexturePreview(PreviewConfig previewConfig) {
    }
}
