/*
 * Preference change listener switched on kind: it checks or formats the new value and writes the
 * summary of the preference given at construction.
 */
package app.settings2;

import androidx.preference.Preference;

import app.settings.SettingsFragment;

import com.lorsabex.ugvassistant.R;

/**
 * Checks a new value for the preference it is attached to and, when it is accepted, shows it in
 * that preference's summary. Kind 0 is the braking distance seek bar (stored in tenths), 1 the
 * fragment length in minutes, 2 the camera height and 3 the car width in centimetres.
 */
public final class PreferenceValueListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final SettingsFragment settings;
    /**
     * The summary target; the switch uses this field, not the preference passed to
     * onPreferenceChange.
     */
    public final Preference preference;

    public PreferenceValueListener(int kind, SettingsFragment settings, Preference preference) {
        this.kind = kind;
        this.settings = settings;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0:
                // The seek bar stores tenths: 50 reads 5.0.
                this.preference.setSummary(settings.getString(R.string.current_speed, ((Integer) newValue) / 10.0));
                // No range check here: every seek bar value is accepted.
                return true;

            case 1:
                // Fragment length from 1 to 60; an accepted 15 shows as 15, a space and the
                // minutes text.
                return SettingsChangeListener.checkRange(this.preference, newValue, 1, 60, " " + settings.getString(R.string.minutes));

            case 2:
                // Camera height from 80 to 400 cm; 79 is refused with a message and the old value
                // stays.
                return SettingsChangeListener.checkRange(this.preference, newValue, 80, 400, " " + settings.getString(R.string.cm));

            case 3:
                // Car width from 140 to 250 cm.
                return SettingsChangeListener.checkRange(this.preference, newValue, 140, 250, " " + settings.getString(R.string.cm));

            default:
                throw null;
        }
    }
}
