/*
 * Reacts to a GPS dialog closing by starting location updates on the given monitor, highlighting
 * the cached GPS button in the main activity and posting a short confirmation toast.
 */
package app.monitor;

import android.content.DialogInterface;

import app.processing.ViewIds;
import app.settings.SpeedUpdateListener;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.ui.MainActivity;

public final class GpsDialogDismissListener implements DialogInterface.OnDismissListener {
  public final GpsListener monitor;

  public GpsDialogDismissListener(GpsListener monitor) { this.monitor = monitor; }

  // Starts GPS updates once the dialog is closed and marks the GPS button as active.
  @Override public void onDismiss(DialogInterface dialog) {
    monitor.startUpdates();
    // The activity is reached through monitor.callback, which must be a SpeedUpdateListener; any
    // other callback type fails this cast.
    MainActivity activity = ((SpeedUpdateListener) monitor.callback).activity;
    activity.setButtonPressed(
        activity.findCachedView(ViewIds.gpsButton), true);
    AppUtils.postShortToast(R.string.gps_activated_for_speed_detection);
  }
}
