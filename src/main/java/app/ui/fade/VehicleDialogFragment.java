package app.ui.fade;

import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class VehicleDialogFragment extends a.o.n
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
        final CharSequence[] items = new CharSequence[]{
                a(R.string.vehicles), a(R.string.signs), a(R.string.lane)};
        // The order must match items: 0 vehicles, 1 signs, 2 lane. Both listeners share this one
        // array.
        final boolean[] checked = new boolean[]{Preferences.isARVehicle(), Preferences.isARrSign(), Preferences.isARLane()};

        if (builder != null)
        {
            // Show the items as a multi-choice list backed by the checked array
            final VehicleChoiceListener listener = new VehicleChoiceListener(checked);
            final AlertController.a_2 params = builder.a_5;
            params.v = items;
            params.J = listener;
            params.F = checked;
            params.G = true;
        }

        if (builder != null)
        {
            // The confirm listener reads the array that the choice listener changes, so ticks are
            // saved only on OK.
            builder.b(android.R.string.ok, new VehicleConfirmListener(this, checked));
        }
    }

    public static final VehicleDialogFragment newInstance(final Preference preference)
    {
        if (preference == null)
        {
            d.d.b.d_2.a("preference");
            throw null;
        }
        // A null preference never gets here. The preference key is passed in a one-entry bundle
        // under "key".
        final VehicleDialogFragment fragment = new VehicleDialogFragment();
        final Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.r());
        fragment.e(bundle);
        return fragment;
    }

    public HashMap viewCache;
}
