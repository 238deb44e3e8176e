/*
 * Stand-in for the camera recording library's overlay painter (the library is not served and
 * can't be identified). A painter owns a bitmap and its canvas; for each recorded frame the stream
 * calls paint(), which clears the bitmap, lets onDraw draw on it and uploads it to the painter's
 * texture, and then composites the texture into the frame at viewport (origin at the bottom left,
 * as in GL).
 */
package app.camera.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.camera.core.FrameSize;
import app.camera.gl.TextureUtils;

public class OverlayPainter {
    public FrameSize size;
    public Bitmap bitmap;
    public Canvas canvas;
    /** Whether the overlay covers the whole frame; a subclass may paint a strip instead. */
    public boolean fullFrame;
    public int textureId = -1;
    public Viewport viewport;

    /** Where in the frame the overlay goes, in pixels from the frame's bottom left corner. */
    public static class Viewport {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Viewport(FrameSize size) {
            this.x = 0;
            this.y = 0;
            this.width = size.width;
            this.height = size.height;
        }
    }

    public OverlayPainter(boolean fullFrame) {
        this.fullFrame = fullFrame;
    }

    /** Called with the preview size (in the display's orientation) once the camera has it. */
    public void updateBuffers(FrameSize frameSize) {
        size = frameSize;
        bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        textureId = TextureUtils.loadTexture(bitmap, textureId, false);
        viewport = new Viewport(size);
    }

    /** Draws the overlay of one recorded frame on the cleared canvas. */
    public void onDraw(Canvas canvas) {
    }

    /** Clears the bitmap, lets onDraw draw it and uploads it to the texture. */
    public final void paint() {
        if (canvas == null) return;
        bitmap.eraseColor(Color.TRANSPARENT);
        onDraw(canvas);
        textureId = TextureUtils.loadTexture(bitmap, textureId, false);
    }
}
