/*
 * Stand-in for the camera recording library's overlay painter (the library is not served and
 * can't be identified). A painter owns a bitmap and its canvas, which a subclass makes in
 * updateBuffers together with its texture id and viewport; for each recorded frame the stream
 * calls paint(), which clears the bitmap and lets onDraw draw on it, and then composites the bitmap
 * (what the painter's texture holds) into the frame at viewport (origin at the bottom left, as in
 * GL).
 */
package app.camera.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.camera.core.FrameSize;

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

    /**
     * Called with the preview size (in the display's orientation) once the camera has it; a
     * subclass sizes its bitmap, canvas, texture and viewport here.
     */
    public void updateBuffers(FrameSize frameSize) {
    }

    /** Draws the overlay of one recorded frame on the cleared canvas. */
    public void onDraw(Canvas canvas) {
    }

    /** Clears the bitmap and lets onDraw draw it. */
    public final void paint() {
        if (canvas == null) return;
        bitmap.eraseColor(Color.TRANSPARENT);
        onDraw(canvas);
    }
}
