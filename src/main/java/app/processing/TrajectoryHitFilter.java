/*
 * Obstacle callback that tests a point against the controller's trajectory, returning false while
 * there is no trajectory.
 */
package app.processing;

import com.lorsabex.ugvassistant.detectmodules.obstacledetection.ObstacleView;

public class TrajectoryHitFilter implements ObstacleView.ObstacleCallback {

    public final FrameProcessor2 controller;

    public TrajectoryHitFilter(FrameProcessor2 controller) {
        this.controller = controller;
    }

    public boolean hitTest(float x, float y) {
        return controller.trajectory != null && controller.trajectory.hitTest(x, y);
    }
}
