/*
 * On OK, saves the vehicle, sign and lane flags from the shared checked array to the ARVehicle,
 * ARrSign and ARLane preferences, in list order 0, 1, 2.
 */
package app.ui.fade;

import android.content.DialogInterface;

import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

public final class VehicleConfirmListener implements DialogInterface.OnClickListener
{
    public final boolean[] checked;
    public final VehicleDialogFragment fragment;

    public VehicleConfirmListener(VehicleDialogFragment fragment, boolean[] checked)
    {
        this.fragment = fragment;
        this.checked = checked;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i)
    {
        // With all three off, a short message is posted and nothing is saved, so the stored values
        // stay as they were.
        if (!checked[0] && !checked[1] && !checked[2])
        {
            AppUtils.postShortMessage(fragment.getString(R.string.at_least_one_item));
            return;
        }

        Preferences.setARVehicle(checked[0]);
        Preferences.setARrSign(checked[1]);
        Preferences.setARLane(checked[2]);
    }
}
