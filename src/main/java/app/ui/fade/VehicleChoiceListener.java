/*
 * Copies each tick or untick in the vehicle, sign and lane multi-choice dialog into the shared
 * checked array at that item's position.
 */
package app.ui.fade;

import android.content.DialogInterface;

public final class VehicleChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
    public final boolean[] checked;

    public VehicleChoiceListener(boolean[] checked)
    {
        this.checked = checked;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int selected, final boolean isChecked)
    {
        checked[selected] = isChecked;
    }
}
