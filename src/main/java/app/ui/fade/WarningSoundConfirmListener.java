/*
 * On OK, saves the sound index held in the shared IntRef: the last row tapped, or the stored value
 * if no row was tapped.
 */
package app.ui.fade;

import android.content.DialogInterface;

import app.util.Preferences;

public final class WarningSoundConfirmListener implements DialogInterface.OnClickListener
{
    public final kotlin.jvm.internal.Ref.IntRef selected;

    public WarningSoundConfirmListener(kotlin.jvm.internal.Ref.IntRef selected)
    {
        this.selected = selected;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i)
    {
        Preferences.setSafeZoneSound(selected.element);
    }
}
