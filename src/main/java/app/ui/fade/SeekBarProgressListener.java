/*
 * Keeps a SeekBarPreferenceDouble's value label and stored value in step with its SeekBar.
 * Progress is offset by the minimum, and for decimal preferences the label divides it by a
 * divisor. During a tracked touch drag the value is saved only when the drag ends; other user
 * changes, such as keys, save at once.
 */
package app.ui.fade;

import android.widget.SeekBar;

import com.lorsabex.ugvassistant.views.SeekBarPreferenceDouble;

public class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener
{
    public SeekBarProgressListener(final SeekBarPreferenceDouble preference)
    {
        this.preference = preference;
    }

    @Override
    public void onProgressChanged(final SeekBar seek, final int progress, final boolean fromUser)
    {
        if (SeekBarPreferenceDouble.getValueTextView(preference) != null)
        {
            String progressString;

            if (SeekBarPreferenceDouble.isDecimal(preference))
            {
                // For example, progress 25, min 5 and divisor 10 give (25 + 5) / 10 = 3.0.
                final double progressDouble = (((double) progress) + SeekBarPreferenceDouble.getMinValue(preference)) / SeekBarPreferenceDouble.getDivisor(preference);
                progressString = String.valueOf(progressDouble);
            }
            else
            {
                progressString = String.valueOf(progress + SeekBarPreferenceDouble.getMinValue(preference));
            }
            SeekBarPreferenceDouble.getValueTextView(preference).setText(progressString);
        }

        // Skipped while dragging, so a drag does not save on every step.
        if (fromUser && !SeekBarPreferenceDouble.isTrackingTouch(preference))
        {
            SeekBarPreferenceDouble.syncValueInternal(preference, seek);
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seek)
    {
        SeekBarPreferenceDouble.setTrackingTouch(preference, true);
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seek)
    {
        SeekBarPreferenceDouble.setTrackingTouch(preference, false);

        // Syncs only when the bar's value differs; for example, progress 25 + min 5 = 30 against a
        // stored 30 does nothing.
        if (seek.getProgress() + SeekBarPreferenceDouble.getMinValue(preference) != SeekBarPreferenceDouble.getSeekBarValue(preference))
        {
            SeekBarPreferenceDouble.syncValueInternal(preference, seek);
        }
    }

    public final SeekBarPreferenceDouble preference;
}
