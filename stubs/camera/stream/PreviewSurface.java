/*
 * Stand-in for the camera recording library's preview surface type (the library is not served and
 * can't be identified): what a stream shows its preview on. TexturePreview is the one kind.
 */
package camera.stream;

public interface PreviewSurface {
}
