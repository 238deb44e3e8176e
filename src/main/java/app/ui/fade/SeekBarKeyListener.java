/*
 * Forwards key-down events from a SeekBarPreferenceDouble row to its SeekBar so the value can
 * change from keys. Returning false leaves the key to other handlers.
 */
package app.ui.fade;

import android.view.KeyEvent;
import android.view.View;

import com.lorsabex.ugvassistant.views.SeekBarPreferenceDouble;

public class SeekBarKeyListener implements View.OnKeyListener
{
    public SeekBarKeyListener(final SeekBarPreferenceDouble preference)
    {
        this.preference = preference;
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event)
    {
        // Key-up and other actions are not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
        {
            return false;
        }

        // Left and right are not consumed when the preference is not adjustable.
        if (!SeekBarPreferenceDouble.isAdjustable(preference) &&
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
        {
            return false;
        }

        // Center and Enter are never sent to the SeekBar.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        {
            return false;
        }

        // The result is whatever SeekBar.onKeyDown returns; with no SeekBar the key is reported as
        // unhandled.
        if (SeekBarPreferenceDouble.getSeekBar(preference) != null)
        {
            return SeekBarPreferenceDouble.getSeekBar(preference).onKeyDown(keyCode, event);
        }
        return false;
    }

    public final SeekBarPreferenceDouble preference;
}
