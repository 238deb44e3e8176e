/*
 * On OK, writes the three encode flags from the shared checked array to Preferences, in the order
 * the dialog lists them: time and date, speed, location.
 */
package app.ui.fade;

import android.content.DialogInterface;

import app.util.Preferences;

public final class EncodeConfirmListener implements DialogInterface.OnClickListener
{
    public final boolean[] checked;

    public EncodeConfirmListener(boolean[] checked)
    {
        this.checked = checked;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i)
    {
        Preferences.setEnTime(checked[0]);
        Preferences.setEnSpeed(checked[1]);
        Preferences.setEnLoc(checked[2]);
    }
}
