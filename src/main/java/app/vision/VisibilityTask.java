/*
 * Runnable posted by DetectionOverlay.setEnabled to the main thread; it shows the overlay's view
 * when enabled and sets it GONE otherwise.
 */
package app.vision;

import android.view.View;

public final class VisibilityTask implements Runnable {

    public final boolean enabled;
    public final DetectionOverlay overlay;

    public VisibilityTask(DetectionOverlay detectionOverlay, boolean enabled) {
        this.overlay = detectionOverlay;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (this.enabled) {
            this.overlay.view.setVisibility(View.VISIBLE);
        } else {
            this.overlay.view.setVisibility(View.GONE);
        }
    }
}
