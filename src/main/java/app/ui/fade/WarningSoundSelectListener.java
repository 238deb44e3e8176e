/*
 * Handles a tap in the warning sound list: records the row in the shared IntRef for the OK
 * handler, then plays the matching beep as a preview through the fragment's player.
 */
package app.ui.fade;

import android.content.DialogInterface;

import com.lorsabex.ugvassistant.R;

public final class WarningSoundSelectListener implements DialogInterface.OnClickListener
{
    public final kotlin.jvm.internal.Ref.IntRef selected;
    public final WarningSoundDialogFragment fragment;

    public WarningSoundSelectListener(WarningSoundDialogFragment fragment, kotlin.jvm.internal.Ref.IntRef selected)
    {
        this.fragment = fragment;
        this.selected = selected;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int position)
    {
        // Stored before playing, so OK saves the tapped row even if its preview fails to load.
        selected.element = position;

        // Rows 0 to 5 map in order to beep_1 to beep_6; any other position is recorded but plays
        // nothing.
        switch (position)
        {
            case 0:
                WarningSoundDialogFragment.playSound(fragment, R.raw.beep_1);
                break;
            case 1:
                WarningSoundDialogFragment.playSound(fragment, R.raw.beep_2);
                break;
            case 2:
                WarningSoundDialogFragment.playSound(fragment, R.raw.beep_3);
                break;
            case 3:
                WarningSoundDialogFragment.playSound(fragment, R.raw.beep_4);
                break;
            case 4:
                WarningSoundDialogFragment.playSound(fragment, R.raw.beep_5);
                break;
            case 5:
                WarningSoundDialogFragment.playSound(fragment, R.raw.beep_6);
                break;
        }
    }
}
