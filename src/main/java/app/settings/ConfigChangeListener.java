/*
 * Purchase callbacks that resync AppUtils.enabled from the activity's settings helper whenever
 * billing reports unavailability, a logo purchase or a failure. Each one returns early before the
 * app is initialized and does nothing while settingsHelper is null.
 */
package app.settings;

import app.util.AppUtils;
import app.util.Preferences;
import app.util.Purchase;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.ui.MainActivity;

public final class ConfigChangeListener implements Purchase.PurchaseCallback {
  public final MainActivity activity;

  public ConfigChangeListener(MainActivity activity) { this.activity = activity; }

  @Override public void onServiceUnavailable() {
    if (!App.Companion.isInitialized()) return;

    if (activity.settingsHelper != null)
      AppUtils.enabled = activity.settingsHelper.isLogoPurchased();
  }

  @Override public void onLogoPurchased() {
    if (!App.Companion.isInitialized()) return;

    if (activity.settingsHelper != null)
      AppUtils.enabled = activity.settingsHelper.isLogoPurchased();
  }

  @Override public void onPurchaseFailed() {
    if (!App.Companion.isInitialized()) return;

    if (activity.settingsHelper != null) {
      AppUtils.enabled = activity.settingsHelper.isLogoPurchased();
      // Only the failure path offers the donate dialog, and only while that popup preference is
      // on.
      if (Preferences.isDonatePopup())
        AppUtils.showDonateDialog(activity.settingsHelper, activity);
    }
  }
}
