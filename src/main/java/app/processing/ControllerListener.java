/*
 * Keeps the FrameProcessor2 given at construction as the sign detector's host; no methods are
 * shown.
 */
package app.processing;

import app.detect.SignDetector;

public class ControllerListener implements SignDetector.SignHost {
    public final FrameProcessor2 controller;

    public ControllerListener(FrameProcessor2 controller) {
        this.controller = controller;
    }
}
