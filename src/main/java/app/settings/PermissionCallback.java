/*
 * Broadcast receiver bound to one MainActivity; it turns the audio-permission broadcast into a
 * runtime permission request on that activity.
 */
package app.settings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.lorsabex.ugvassistant.ui.MainActivity;

/**
 * Local broadcasts for the main screen. On "permission_audio" the recorder lacks the audio
 * permission, so it is asked for under request 82; the answer restarts the recording through
 * "start_after_permission".
 */
public final class PermissionCallback extends BroadcastReceiver {
  public final MainActivity activity;

  public PermissionCallback(MainActivity activity) { this.activity = activity; }

  @Override public void onReceive(Context context, Intent intent) {
    // Other actions are ignored. The user's answer goes to the activity's
    // onRequestPermissionsResult, not to this receiver.
    if ("com.lorsabex.ugvassistant.permission_audio".equals(intent.getAction())) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 82);
    }
  }
}
