/*
 * Preference click listener that shows a long donate_not_ready toast and reports the click as
 * handled. PRIMARY and SECONDARY are shared instances with kinds 0 and 1, built once in the static
 * block; both kinds behave the same.
 */
package unnamed;

import androidx.preference.Preference;

import app.util.AppUtils;

import com.lorsabex.ugvassistant.R;

public final class DonateNotReadyListener implements Preference.OnPreferenceClickListener {
    public static final DonateNotReadyListener PRIMARY;
    public static final DonateNotReadyListener SECONDARY;

    public final int kind;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                AppUtils.postLongToast(R.string.donate_not_ready);
                return true;

            case 1:
                AppUtils.postLongToast(R.string.donate_not_ready);
                return true;

            default:
                // Other kinds throw a NullPointerException.
                throw null;
        }
    }

    static {
        PRIMARY = new DonateNotReadyListener(0);
        SECONDARY = new DonateNotReadyListener(1);
    }

    public DonateNotReadyListener(int kind) {
        this.kind = kind;
    }
}
