/*
 * Handles clicks on SettingsFragment preferences through a LogoPreferenceListener holder that
 * carries the fragment and a preference. Both kinds get the fragment's Purchase object through
 * SettingsFragment.getRecorder and return true, marking the click as handled.
 */
package unnamed;

import androidx.preference.Preference;

import app.settings.LogoPreferenceListener;
import app.settings.SettingsFragment;
import app.util.AppUtils;
import app.util.Purchase;

public final class DonatePreferenceListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Object holder;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                Purchase billing = SettingsFragment.getRecorder(((LogoPreferenceListener) this.holder).settings);
                // A false result from showDonateDialog disables the donate preference;
                // a true result leaves it untouched.
                if (!AppUtils.showDonateDialog(billing, ((LogoPreferenceListener) this.holder).settings.getContext())) {
                    // The preference that gets disabled is the one in the holder's prefLogo field.
                    Preference donatePref = ((LogoPreferenceListener) this.holder).prefLogo;
                    donatePref.setEnabled(false);
                }
                return true;

            case 1:
                Purchase logoBilling = SettingsFragment.getRecorder(((LogoPreferenceListener) this.holder).settings);
                // Kind 1 starts a purchase of ugv_item_logo only while the logo is not yet bought;
                // otherwise the click only returns true.
                if (!logoBilling.isLogoPurchased()) {
                    Purchase purchaseBilling = SettingsFragment.getRecorder(((LogoPreferenceListener) this.holder).settings);
                    purchaseBilling.purchase("ugv_item_logo");
                }
                return true;

            default:
                // Kinds other than 0 and 1 throw a NullPointerException.
                throw null;
        }
    }

    public DonatePreferenceListener(int kind, Object holder) {
        this.kind = kind;
        this.holder = holder;
    }
}
