/*
 * Carries the main activity as an ActionCallback; the shown class adds nothing beyond storing that
 * reference.
 */
package app.settings;

import app.recordings.ui.ActionCallback;

import com.lorsabex.ugvassistant.ui.MainActivity;

public final class ActivityCallbackListener implements ActionCallback {
  public final MainActivity activity;

  public ActivityCallbackListener(MainActivity activity) { this.activity = activity; }
}
