/*
 * Records a view's window position as the first distance marker, converted to frame coordinates,
 * after the next layout pass.
 */
package app.processing;

import android.view.View;
import android.view.ViewTreeObserver;

import app.util.AppUtils;

public class LayoutPositionListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final FrameProcessor2 controller;
    public final View view;

    public LayoutPositionListener(FrameProcessor2 controller, View view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        int pos[] = new int[2];
        view.getLocationInWindow(pos);
        // The y position is raised by 1%, so 500 becomes 495.
        pos[1] = (int) (pos[1] * 0.99);

        // Window pixels are divided by the scales to give frame pixels; with scaleX 1.5, x 300
        // becomes 200.
        controller.distanceMarkers.get(0)[0] = (pos[0] * 1.0) / AppUtils.scaleX;
        controller.distanceMarkers.get(0)[1] = (pos[1] * 1.0) / AppUtils.scaleY;

        // The listener removes itself, so it runs only once.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
