/*
 * Parcelable creator for SeekBarPreferenceDouble.SavedState: rebuilds a state from a Parcel and
 * makes typed arrays of it for the framework.
 */
package app.ui.fade;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsabex.ugvassistant.views.SeekBarPreferenceDouble;

public final class SavedStateCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(final Parcel parcel)
    {
        return new SeekBarPreferenceDouble.SavedState(parcel);
    }

    @Override
    public Object[] newArray(final int size)
    {
        return new SeekBarPreferenceDouble.SavedState[size];
    }
}
