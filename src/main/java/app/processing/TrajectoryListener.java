/*
 * Turns moved trajectory points into frame-coordinate distance markers and passes index lookups to
 * the controller.
 */
package app.processing;

import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.views.Trajectory;

public class TrajectoryListener implements Trajectory.Callbacks {

    public final FrameProcessor2 controller;

    public TrajectoryListener(FrameProcessor2 controller) {
        this.controller = controller;
    }

    public void onPointMoved(int[] p, int which) {
        // The point is divided by the scales, and y is raised 1%. With both scales at 1.5, (300,
        // 600) becomes (200, 404).
        controller.distanceMarkers.get(which)[0] = ((p[0] * 1.0) / AppUtils.scaleX);
        controller.distanceMarkers.get(which)[1] = ((p[1] * 1.0) / AppUtils.scaleY) * 1.01;

        // Markers go to the service only for point 4, and only while recording an augmented
        // reality lane with a service present.
        if (Preferences.isRecordAugmentedReality() && Preferences.isARLane() && controller.service != null && which == 4)
            controller.service.setPointMarkers(controller.distanceMarkers);
    }

    public int distanceToIndex(double y) {
        return controller.distanceToIndex(y);
    }
}
