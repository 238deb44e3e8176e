/*
 * Preference dialog for turning three encode options on or off. onPrepareDialogBuilder loads their
 * stored values into one boolean array. EncodeChoiceListener updates that array on each tap, and
 * EncodeConfirmListener saves it on OK, so cancelling leaves Preferences unchanged.
 */
package app.ui.fade;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class EncodeDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat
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
     * Nothing to do on close, because the OK button's listener has already saved the choices.
     */
    @Override
    public final void onDialogClosed(final boolean positiveResult)
    {
    }

    @Override
    public void onPrepareDialogBuilder(final AlertDialog.Builder builder)
    {
        if (builder != null)
        {
            final CharSequence[] items = new CharSequence[]{
                    getString(R.string.encode_time_date), getString(R.string.encode_speed), getString(R.string.encode_loc)};
            // The order must match items and the indexes EncodeConfirmListener reads: 0 time, 1
            // speed, 2 location.
            final boolean[] checked = new boolean[]{Preferences.isEnTime(), Preferences.isEnSpeed(), Preferences.isEnLoc()};
            // Show the items as a multi-choice list backed by the checked array
            final EncodeChoiceListener listener = new EncodeChoiceListener(checked);
            builder.setMultiChoiceItems(items, checked, listener);
            builder.setPositiveButton(android.R.string.ok, new EncodeConfirmListener(checked));
        }
    }

    public static final EncodeDialogFragment newInstance(final Preference preference)
    {
        // A null preference makes Kotlin's parameter check throw before any fragment is built.
        if (preference == null)
        {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(preference, "preference");
            throw null;
        }
        final EncodeDialogFragment fragment = new EncodeDialogFragment();
        final Bundle bundle = new Bundle(1);
        // PreferenceDialogFragmentCompat finds its preference through the "key" argument, so
        // instances should be created here.
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    public HashMap viewCache;
}
