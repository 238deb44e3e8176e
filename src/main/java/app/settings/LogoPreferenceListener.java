/*
 * Purchase callbacks that keep the logo preferences in step with the recorder's purchase state.
 * Each one reads isLogoPurchased() into the global AppUtils.enabled; once the logo is purchased,
 * the remove-logo entry is disabled, otherwise its summary gets the item price appended. The
 * failure callback also rewires both logo preferences to donate click handlers.
 */
package app.settings;

import androidx.preference.Preference;

import app.util.AppUtils;
import app.util.Purchase;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

import java.util.Objects;

import unnamed.DonatePreferenceListener;

/**
 * Every callback acts only while the settings screen is started (App.debug), when settings.isAdded()
 * holds and a recorder exists.
 */
public final class LogoPreferenceListener implements Purchase.PurchaseCallback {
  public final SettingsFragment settings;
  public final Preference prefLogo, prefRemoveLogo;

  public LogoPreferenceListener(SettingsFragment settings, Preference prefLogo,
      Preference prefRemoveLogo) {
    this.settings = settings;
    this.prefLogo = prefLogo;
    this.prefRemoveLogo = prefRemoveLogo;
  }

  @Override public void onServiceUnavailable() {
    // The recorder is fetched anew for each use below; the null test here is the only one.
    if (App.Companion.isDebug() && settings.isAdded() && (SettingsFragment.getRecorder(settings) != null)) {
      AppUtils.enabled = SettingsFragment.getRecorder(settings).isLogoPurchased();
      // requireNonNull in the else branch throws NullPointerException when skuPrices has no entry
      // for the logo item, so a missing price aborts this callback.
      if (AppUtils.enabled) prefRemoveLogo.setEnabled(false);
      else prefRemoveLogo.setSummary(settings.getString(R.string.remove_logo_sum) + " - " +
          Objects.requireNonNull(SettingsFragment.getRecorder(settings).skuPrices.get("ugv_item_logo")));
    }
  }

  /**
   * Unlike the other two callbacks, this one never touches the summary, so a price set earlier
   * stays there while enabled is false.
   */
  @Override public void onLogoPurchased() {
    if (App.Companion.isDebug() && settings.isAdded() && (SettingsFragment.getRecorder(settings) != null)) {
      AppUtils.enabled = SettingsFragment.getRecorder(settings).isLogoPurchased();
      if (AppUtils.enabled) prefRemoveLogo.setEnabled(false);
    }
  }

  @Override public void onPurchaseFailed() {
    if (App.debug && settings.isAdded() && (SettingsFragment.getRecorder(settings) != null)) {
      // Indices 0 and 1 tell the two donate listeners apart; both get this listener back.
      prefLogo.setOnPreferenceClickListener(new DonatePreferenceListener(0, this));
      prefRemoveLogo.setOnPreferenceClickListener(new DonatePreferenceListener(1, this));

      AppUtils.enabled = SettingsFragment.getRecorder(settings).isLogoPurchased();
      if (AppUtils.enabled) prefRemoveLogo.setEnabled(false);
      else prefRemoveLogo.setSummary(settings.getString(R.string.remove_logo_sum) + " - " +
          Objects.requireNonNull(SettingsFragment.getRecorder(settings).skuPrices.get("ugv_item_logo")));
    }
  }
}
