package app.processing;

import app.util.AppUtils;

public class ValueRecheckTask implements Runnable {

    public final FrameProcessor2 controller;
    public final int value;

    public ValueRecheckTask(FrameProcessor2 controller, int value) {
        this.controller = controller;
        this.value = value;
    }

    @Override
    public void run() {
        // The value is applied only if mapRange's result for the centre shift since the last
        // run is under 3.
        if (AppUtils.mapRange(0, Math.abs(controller.lastTrajectoryX - controller.centerX),
                AppUtils.viewWidth, 0,
                100) < 3.0) {
            if (value != controller.centerX) {
                controller.updateTrajectory(value);
                controller.centerX = value;
            }
        }

        // Refreshed every run, so the shift is measured across one 900 ms interval.
        controller.lastTrajectoryX = controller.centerX;
        AppUtils.postOnMainThreadDelayed(this, 900);
    }
}
