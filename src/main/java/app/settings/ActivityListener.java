/*
 * Carries the main activity as a FrameProcessor2 host; the shown class only stores that reference.
 */
package app.settings;

import app.processing.FrameProcessor2;

import com.lorsabex.ugvassistant.ui.MainActivity;

public final class ActivityListener implements FrameProcessor2.Host {
  public final MainActivity activity;

  public ActivityListener(MainActivity activity) { this.activity = activity; }
}
