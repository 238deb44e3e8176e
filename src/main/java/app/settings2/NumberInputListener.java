/*
 * Preference change listener whose kind, fixed by the two shared instances, picks the range passed
 * to SettingsChangeListener.checkRange.
 */
package app.settings2;

import androidx.preference.Preference;

/**
 * Checks the limits for removing old videos: how many videos to keep (VIDEO_COUNT) and how many
 * gigabytes they may take (VIDEO_SPACE).
 */
public final class NumberInputListener implements Preference.OnPreferenceChangeListener {
    /**
     * Stateless, so one instance per limit serves every preference it is set on.
     */
    public static final NumberInputListener VIDEO_COUNT = new NumberInputListener(0);
    public static final NumberInputListener VIDEO_SPACE = new NumberInputListener(1);

    public final int kind;

    public NumberInputListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 0:
                // Keep count: a whole number from 1 to 100000, shown without a unit.
                return SettingsChangeListener.checkRange(preference, newValue, 1, 100000, "");

            case 1:
                // Space limit: 1 to 10000; a refused value such as 0 or text keeps the stored one.
                return SettingsChangeListener.checkRange(preference, newValue, 1, 10000, "");

            default:
                throw null;
        }
    }
}
