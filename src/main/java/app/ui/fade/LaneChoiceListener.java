/*
 * Copies each tick or untick in the sound multi-choice dialog into the shared checked array at
 * that item's position, for the OK handler to read.
 */
package app.ui.fade;

import android.content.DialogInterface;

public final class LaneChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
    public final boolean[] checked;

    public LaneChoiceListener(boolean[] checked)
    {
        this.checked = checked;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int selected, final boolean isChecked)
    {
        checked[selected] = isChecked;
    }
}
