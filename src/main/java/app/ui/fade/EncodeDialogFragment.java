package app.ui.fade;

import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class EncodeDialogFragment extends a.o.n
{
    @Override
    public void D()
    {
        super.D();
        if (viewCache != null)
        {
            viewCache.clear();
        }
    }

    @Override
    public final void d(final boolean positiveResult)
    {
    }

    @Override
    public void a(final a.b.a.l.a_2 builder)
    {
        // The list and the OK button are both set up only when a builder is passed.
        if (builder != null)
        {
            final CharSequence[] items = new CharSequence[]{
                    a(R.string.encode_time_date), a(R.string.encode_speed), a(R.string.encode_loc)};
            // The order matches items: 0 time/date, 1 speed, 2 location. The confirm listener
            // reads the same indexes.
            final boolean[] checked = new boolean[]{Preferences.isEnTime(), Preferences.isEnSpeed(), Preferences.isEnLoc()};
            // Show the items as a multi-choice list backed by the checked array
            final EncodeChoiceListener listener = new EncodeChoiceListener(checked);
            final AlertController.a_2 params = builder.a_5;
            params.v = items;
            params.J = listener;
            params.F = checked;
            params.G = true;
            builder.b(android.R.string.ok, new EncodeConfirmListener(checked));
        }
    }

    public static final EncodeDialogFragment newInstance(final Preference preference)
    {
        if (preference == null)
        {
            d.d.b.d_2.a("preference");
            throw null;
        }
        // A null preference never gets here. The preference key is passed in a one-entry bundle
        // under "key".
        final EncodeDialogFragment fragment = new EncodeDialogFragment();
        final Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.r());
        fragment.e(bundle);
        return fragment;
    }

    public HashMap viewCache;
}
