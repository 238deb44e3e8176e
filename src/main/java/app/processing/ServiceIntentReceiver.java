/*
 * Applies broadcast intents to the service by action. A GPS action sets speed, latitude and
 * longitude. Other actions stop the service, prepare recording with the audio preference, or set
 * the bottom text from an address.
 */
package app.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Preferences;

import camera.stream.StreamController;

import com.lorsabex.ugvassistant.AppService;

public class ServiceIntentReceiver extends BroadcastReceiver {

    public final AppService service;

    public ServiceIntentReceiver(AppService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.lorsabex.ugvassistant.gps".equals(action)) {
            // A missing speed, lat or lng extra reads as 0.
            float speed = intent.getFloatExtra("speed", 0);

            if (Preferences.isMphUnits())
                speed = speed * 0.6213712F;

            service.speed = speed;
            service.latitude = intent.getDoubleExtra("lat", 0);
            service.longitude = intent.getDoubleExtra("lng", 0);

            // Returning early skips the other action checks.
            return;
        }

        if ("com.lorsabex.ugvassistant.service_stop".equals(action)) {
            service.shutdown(true);

        } else if ("com.lorsabex.ugvassistant.start_after_permission".equals(action)
                || "com.lorsabex.ugvassistant.start_stop_notification".equals(action)) {
            // The audio preference is copied into the recorder config before prepareRecording, so
            // the applied config includes it.
            StreamController.Config codecConfig = service.control.recorder.config;
            codecConfig.recordAudio = Preferences.isRecordAudio();

            service.control.prepareRecording();
        } else if ("com.lorsabex.ugvassistant.address".equals(action)) {
            String address = intent.getStringExtra("location");
            // getStringExtra gives null when there is no location extra, and that null is stored.
            service.bottomText = address;
        }
    }
}
