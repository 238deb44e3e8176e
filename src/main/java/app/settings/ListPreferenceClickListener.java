/*
 * Refreshes a resolution list preference through the settings fragment each time it is clicked.
 */
package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public final class ListPreferenceClickListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment settings;
  public final ListPreference preference;

  public ListPreferenceClickListener(SettingsFragment settings, ListPreference preference) {
    this.settings = settings;
    this.preference = preference;
  }

  // Returns true if the click was handled.
  @Override public boolean onPreferenceClick(Preference preference) {
    // Fills the list held in the field, not the clicked preference passed in; the two match only
    // when this listener is registered on that same preference.
    settings.populateResolutionList(this.preference);
    return true;
  }
}
