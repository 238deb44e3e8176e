/*
 * Shared, stateless dialog button handler that switches the GPS accuracy preference on, whatever
 * button was pressed.
 */
package app.monitor;

import android.content.DialogInterface;

import app.util.Preferences;

public final class SetFlagOnClickListener implements DialogInterface.OnClickListener {
  public static final SetFlagOnClickListener INSTANCE = new SetFlagOnClickListener();

  @Override public void onClick(DialogInterface dialog, int which) { Preferences.setGpsAccuracy(true); }
}
