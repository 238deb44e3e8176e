/*
 * Wires the controller to the bound frame service. On connect it stores the service, turns preview
 * on if sign detection, lanes or distance control is enabled, and registers the controller's frame
 * listener. It then may start streaming into the texture view, and sets distance markers when
 * augmented-reality lane recording is on. On disconnect it clears the stored service.
 */
package app.processing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.Preferences;

import com.lorsabex.ugvassistant.AppService;

public class ServiceConnector implements ServiceConnection {
    public final FrameProcessor2 controller;

    public ServiceConnector(FrameProcessor2 controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires the binder to be the service's LocalBinder; its outer field is the
        // service instance the controller uses.
        this.controller.service = ((AppService.LocalBinder) iBinder).outer;
        this.controller.service.setPreviewActive(Preferences.isSignDetection() || Preferences.isLanes() || Preferences.isDistanceCtrl());
        this.controller.service.setFrameListener(this.controller.serviceListener);
        // start streaming only when the view's dimensions already match the orientation
        if ((this.controller.portrait && this.controller.textureView.getWidth() > this.controller.textureView.getHeight()) || (!this.controller.portrait && this.controller.textureView.getWidth() < this.controller.textureView.getHeight())) {
            this.controller.service.startStream(this.controller.textureView.getSurfaceTexture(), this.controller.textureView.getWidth(), this.controller.textureView.getHeight());
        }
        if (Preferences.isRecordAugmentedReality() && Preferences.isARLane()) {
            this.controller.service.setPointMarkers(this.controller.distanceMarkers);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Code that reads controller.service after a disconnect finds null.
        this.controller.service = null;
    }
}
