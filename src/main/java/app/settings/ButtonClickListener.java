/*
 * Dialog button handler that turns off the assist warning and then replays the original view click
 * on the activity.
 */
package app.settings;

import android.content.DialogInterface;
import android.view.View;

import app.util.Preferences;

import com.lorsabex.ugvassistant.ui.MainActivity;

public final class ButtonClickListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final View view;

  public ButtonClickListener(MainActivity activity, View view) {
    this.activity = activity;
    this.view = view;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    // The warning is cleared first, so the forwarded click runs with it already off.
    Preferences.setAssistWarning(false);
    activity.onClick(view);
  }
}
