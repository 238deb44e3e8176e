/*
 * Reacts to the camera TextureView's surface life cycle for FrameProcessor2. When a surface
 * appears or changes shape to match the controller's orientation, it starts streaming to it, or
 * connects the service first if there is none. It also sets the surface's buffer to the frame size
 * when the frame and the orientation agree, and detaches the stream when the surface is destroyed.
 */
package app.processing;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.util.AppUtils;

public class CameraTextureListener implements TextureView.SurfaceTextureListener {

    public final FrameProcessor2 controller;

    public CameraTextureListener(FrameProcessor2 controller) {
        this.controller = controller;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Only a surface whose shape matches the orientation starts the stream: wider than tall in
        // portrait, taller than wide in landscape.
        if ((controller.portrait && width > height)
                || (!controller.portrait && width < height)) {

            if (controller.service != null) {
                if (controller.safeZoneShown) {
                    // Once the safe zone is shown, modules are applied again. Any pending
                    // safeZoneRunnable is removed before being reposted, so only one run stays
                    // queued, 900 ms later.
                    controller.applyModules();

                    if (controller.safeZoneRunnable != null) {
                        AppUtils.removeMainThreadCallback(controller.safeZoneRunnable);
                        AppUtils.postOnMainThreadDelayed(controller.safeZoneRunnable, 900);
                    }
                }

                controller.service.startStream(surface, width, height);
            } else
                controller.connectService();
        }

        // The buffer takes the frame size when portrait has a nonzero frameHeight above
        // previewWidth, or landscape has frameHeight below previewWidth.
        if (((AppUtils.frameHeight != 0 && controller.portrait && AppUtils.frameHeight > AppUtils.previewWidth) ||
                (!controller.portrait && AppUtils.frameHeight < AppUtils.previewWidth))) {
            surface.setDefaultBufferSize(AppUtils.frameHeight, AppUtils.previewWidth);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Passing a null surface with zero size stops the stream from drawing to the destroyed
        // texture.
        if (controller.service != null)
            controller.service.startStream(null, 0, 0);

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if ((controller.portrait && width > height)
                || (!controller.portrait && width < height)) {

            if (controller.service != null)
                controller.service.startStream(surface, width, height);
            else
                controller.connectService();
        }

        if ((AppUtils.frameHeight != 0 && controller.portrait && AppUtils.frameHeight > AppUtils.previewWidth)
                || (!controller.portrait && AppUtils.frameHeight < AppUtils.previewWidth))
            surface.setDefaultBufferSize(AppUtils.frameHeight, AppUtils.previewWidth);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
