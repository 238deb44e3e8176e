/*
 * Preference dialog for the ARVehicle, ARrSign and ARLane flags. Current values fill one boolean
 * array, which VehicleChoiceListener updates on each tap. VehicleConfirmListener gets the array,
 * plus this fragment for its message text, and saves on OK unless all three are off.
 */
package app.ui.fade;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class VehicleDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat
{
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (viewCache != null)
        {
            viewCache.clear();
        }
    }

    /**
     * Empty, because saving happens in VehicleConfirmListener.
     */
    @Override
    public final void onDialogClosed(final boolean positiveResult)
    {
    }

    @Override
    public void onPrepareDialogBuilder(final AlertDialog.Builder builder)
    {
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.vehicles), getString(R.string.signs), getString(R.string.lane)};
        // The order must match items and the indexes VehicleConfirmListener reads: 0 vehicles, 1
        // signs, 2 lane.
        final boolean[] checked = new boolean[]{Preferences.isARVehicle(), Preferences.isARrSign(), Preferences.isARLane()};

        if (builder != null)
        {
            // Show the items as a multi-choice list backed by the checked array
            final VehicleChoiceListener listener = new VehicleChoiceListener(checked);
            builder.setMultiChoiceItems(items, checked, listener);
        }

        if (builder != null)
        {
            builder.setPositiveButton(android.R.string.ok, new VehicleConfirmListener(this, checked));
        }
    }

    public static final VehicleDialogFragment newInstance(final Preference preference)
    {
        // A null preference makes Kotlin's parameter check throw.
        if (preference == null)
        {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(preference, "preference");
            throw null;
        }
        final VehicleDialogFragment fragment = new VehicleDialogFragment();
        final Bundle bundle = new Bundle(1);
        // PreferenceDialogFragmentCompat finds its preference by this "key" argument.
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    public HashMap viewCache;
}
