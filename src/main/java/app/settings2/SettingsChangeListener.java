/*
 * Preference change listener switched on kind, plus checkRange, the shared whole-number check that
 * NumberInputListener and PreferenceValueListener also call. A true result lets the preference
 * store the new value.
 */
package app.settings2;

import androidx.preference.Preference;

import app.settings.SettingsFragment;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

/**
 * One listener for several settings; kind picks the check. Kind 0 is the record resolution, 1
 * the assistant switch, 2 the minimum free card space (MB), 3 the maximum recording length
 * (hours) and 4 the maximum file size (MB).
 */
public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final SettingsFragment settings;

    public SettingsChangeListener(int kind, SettingsFragment settings) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0:
                // Same summary as the settings screen shows on opening: Full HD gets its warning.
                String resolution = newValue.toString();
                // Any value containing 1920, for example 1920x1080, gets the warning after a
                // space; other resolutions are shown unchanged.
                if (resolution.contains("1920")) resolution += " " + settings.getString(R.string.fullhd_warning);
                preference.setSummary(resolution);
                return true;

            case 1:
                // The sound and sign settings follow the assistant switch.
                settings.setSoundAndSignsEnabled((Boolean) newValue);
                return true;

            case 2:
                // Free-space floor: 1 to 100000 MB.
                return checkRange(preference, newValue, 1, 100000, "");

            case 3:
                // Hours, multiplied into milliseconds as an int when read.
                return checkRange(preference, newValue, 1, 24, "");

            case 4:
                // File size cap: 1 to 100000 MB.
                return checkRange(preference, newValue, 1, 100000, "");

            default:
                throw null;
        }
    }

    /**
     * Accepts a whole number from min to max inclusive and shows it, with its unit, as the
     * summary; anything else is refused with a message, and the stored value stays.
     */
    static boolean checkRange(Preference preference, Object newValue, int min, int max, String unit) {
        int value;
        try {
            // Text with spaces, a decimal point or a number beyond the int range fails here, for
            // example 2.5 or a leading blank.
            value = Integer.parseInt(newValue.toString());
        } catch (NumberFormatException e) {
            // min - 1 lies below the range, so a parse failure takes the same refusal path as an
            // out-of-range number.
            value = min - 1;
        }
        if (value < min || value > max) {
            AppUtils.postShortMessage(App.getContext().getString(R.string.value_should_in_range, min, max) + unit);
            return false;
        }
        // The summary shows the parsed number, so 007 appears as 7.
        preference.setSummary(value + unit);
        return true;
    }
}
