/*
 * Paints the service's overlay into a bitmap that is loaded as a texture for recording.
 * updateBuffers sizes the area to the whole frame or to the top 14% band, and onDraw delegates the
 * drawing to the service.
 */
package app.processing;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.camera.core.FrameSize;
import app.camera.gl.TextureUtils;
import app.camera.overlay.OverlayPainter;

import com.lorsabex.ugvassistant.AppService;

public class OverlayRenderer extends OverlayPainter {

    public final AppService service;

    public OverlayRenderer(AppService service, boolean fullFrame) {
        super(fullFrame);
        this.service = service;
    }

    public void updateBuffers(FrameSize dims) {
        // When not full frame, the height is 14% of the frame, so 720 gives 100.
        if (!fullFrame)
            this.size = new FrameSize(dims.width, (int) (dims.height * 0.14));
        else
            this.size = dims;

        // The bitmap and canvas are created only on the first call; later calls keep them.
        if (canvas == null) {
            this.bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        // A texture is loaded from the bitmap, and the viewport is set to the same size.
        this.textureId = TextureUtils.loadTexture(bitmap, -1, false);
        this.viewport = new Viewport(size);
    }

    /** Draws the service overlay of each recorded frame onto the painter's canvas. */
    @Override
    public void onDraw(Canvas canvas) {
        service.drawOverlay(canvas);
    }
}
