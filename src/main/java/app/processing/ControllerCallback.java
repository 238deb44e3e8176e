/*
 * Keeps the FrameProcessor2 given at construction as an orientation callback; no methods of its
 * own are shown.
 */
package app.processing;

import app.monitor.OrientationListener;

public class ControllerCallback implements OrientationListener.OrientationCallback {

    public final FrameProcessor2 controller;

    public ControllerCallback(FrameProcessor2 controller) {
        this.controller = controller;
    }
}
