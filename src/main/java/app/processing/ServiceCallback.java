/*
 * Keeps the service as the motion detector's callback; no methods are shown.
 */
package app.processing;

import app.motion.MotionDetector;

import com.lorsabex.ugvassistant.AppService;

public class ServiceCallback implements MotionDetector.Callback {
    public final AppService service;

    public ServiceCallback(AppService service) {
        this.service = service;
    }
}
