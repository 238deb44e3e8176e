/*
 * Shared, stateless dialog button handler that just dismisses the dialog for any button.
 */
package app.settings;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
  public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

  @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
}
