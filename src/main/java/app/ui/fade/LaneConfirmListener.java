/*
 * On OK, saves the three sound flags from the shared checked array to Preferences in list order:
 * index 0 vehicles, 1 signs, 2 lane.
 */
package app.ui.fade;

import android.content.DialogInterface;

import app.util.Preferences;

public final class LaneConfirmListener implements DialogInterface.OnClickListener
{
    public final boolean[] checked;

    public LaneConfirmListener(boolean[] checked)
    {
        this.checked = checked;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i)
    {
        Preferences.setSoundVehicle(checked[0]);
        Preferences.setSoundSign(checked[1]);
        Preferences.setSoundLane(checked[2]);
    }
}
