/*
 * Preference dialog for turning warning sounds for vehicles, signs and lane on or off. Current
 * values are read into one boolean array. LaneChoiceListener updates that array on each tap and
 * LaneConfirmListener saves it on OK, so cancelling keeps the stored values.
 */
package app.ui.fade;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class LaneDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat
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
     * Empty, since the OK listener does the saving.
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
        // The order must match items and LaneConfirmListener's indexes: 0 vehicles, 1 signs, 2
        // lane.
        final boolean[] checked = new boolean[]{Preferences.isSoundVehicle(), Preferences.isSoundSign(), Preferences.isSoundLane()};

        if (builder != null)
        {
            // Show the items as a multi-choice list backed by the checked array
            final LaneChoiceListener listener = new LaneChoiceListener(checked);
            builder.setMultiChoiceItems(items, checked, listener);
        }

        if (builder != null)
        {
            builder.setPositiveButton(android.R.string.ok, new LaneConfirmListener(checked));
        }
    }

    public static final LaneDialogFragment newInstance(final Preference preference)
    {
        // A null preference makes Kotlin's parameter check throw before any fragment is made.
        if (preference == null)
        {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(preference, "preference");
            throw null;
        }
        final LaneDialogFragment fragment = new LaneDialogFragment();
        final Bundle bundle = new Bundle(1);
        // PreferenceDialogFragmentCompat finds its preference through the "key" argument set here.
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    public HashMap viewCache;
}
