/*
 * One-shot global layout listener that reports a trajectory marker's window position after layout,
 * tagged with the marker's number.
 */
package app.ugv.core.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.lorsabex.ugvassistant.views.Trajectory;

/**
 * Added by Trajectory.layoutMarker the first time a distance marker is moved: once the new margins
 * are laid out, it hands the marker's window position to the trajectory callbacks and removes
 * itself. Later moves read the position directly.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Trajectory trajectory;
    public final View marker;
    /**
     * Passed with the position so the callback knows which marker moved.
     */
    public final int number;

    /** observer: the marker's, which the listener was added to. */
    public LayoutListener(Trajectory trajectory, View marker, int number, ViewTreeObserver observer) {
        this.trajectory = trajectory;
        this.marker = marker;
        this.number = number;
    }

    @Override
    public void onGlobalLayout() {
        // Global layout fires on every layout pass of the tree, so removing the listener first
        // makes this a single report.
        marker.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int[] location = new int[2];
        // Read inside the layout callback so the position includes the new margins.
        marker.getLocationInWindow(location);
        Trajectory.getCallbacks(trajectory).onPointMoved(location, number);
    }
}
