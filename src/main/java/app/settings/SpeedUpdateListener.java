/*
 * Location callback that pushes each GPS speed into the frame processor, shifts its trajectory
 * overlay by a speed-derived distance and shows the speed in the activity's text view; it also
 * presses the GPS button and fills the location label.
 */
package app.settings;

import android.widget.FrameLayout;
import android.widget.TextView;

import app.monitor.GpsListener;
import app.processing.FrameProcessor2;
import app.processing.ViewIds;
import app.util.Preferences;

import com.lorsabex.ugvassistant.ui.MainActivity;
import com.lorsabex.ugvassistant.views.TextOutline;

import java.util.Locale;

public final class SpeedUpdateListener implements GpsListener.LocationCallback {
  public final MainActivity activity;

  public SpeedUpdateListener(MainActivity activity) { this.activity = activity; }

  @Override public void onSpeedChanged(float speed) {
    FrameProcessor2 controller = activity.controller;
    if (controller != null && controller.trajectory != null) {
      // Scale the trajectory overlay with the current speed.
      controller.speed = speed;
      controller.signs.speaker.speed = speed;
      // Speed is divided by the braking-distance preference, so 20 / 4 gives 5; values below
      // controller.minDistance pin the offset at 0, and others map through distanceToIndex.
      double distance = speed / Preferences.getBrakingDistance();
      if (distance < controller.minDistance) {
        // The offset's return value reaches setSafeZonePoints only when a service exists and both
        // the AR record and AR lane preferences are on.
        if (controller.service != null && Preferences.isRecordAugmentedReality()
            && Preferences.isARLane())
          controller.service.setSafeZonePoints(controller.trajectory.setBottomOffset(0));
        else controller.trajectory.setBottomOffset(0);
      } else {
        if (controller.service != null && Preferences.isRecordAugmentedReality()
            && Preferences.isARLane())
          controller.service.setSafeZonePoints(
              controller.trajectory.setBottomOffset(controller.distanceToIndex(distance)));
        else controller.trajectory.setBottomOffset(controller.distanceToIndex(distance));
      }
    }
    // The conversion happens after the controller got the raw value, so only the label uses miles:
    // 100 shows as 62.1.
    if (Preferences.isMphUnits() && speed != 0.0f) speed *= 0.6213712f;  // To miles per hour.

    ((TextView) activity.findCachedView(ViewIds.gpsSpeedText)).setText(String.format(Locale.getDefault(),
        "%1$,.1f", speed));
  }

  @Override public void refreshGpsButton() {
    activity.setButtonPressed(
        (FrameLayout) activity.findCachedView(ViewIds.gpsButton), true);
  }

  @Override public void setLocationText(String address) {
    // Null clears the label; other text is set only when it differs from what is already shown.
    if (address == null) ((TextOutline) activity.findCachedView(ViewIds.locationText)).setText(null);
    else if (!address.equals(((TextOutline) activity.findCachedView(ViewIds.locationText))
        .getText().toString()))
      ((TextOutline) activity.findCachedView(ViewIds.locationText)).setText(address);
  }
}
