/*
 * Dispatches clicks on SettingsFragment preferences by kind: folder picker, privacy policy,
 * support email, share text and store page. Each kind builds an Intent from the fragment's context
 * or strings and starts it from the fragment. Only the folder picker returns false; the other
 * kinds report the click as handled.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.Preference;

import app.filebrowser.FileBrowserBase;
import app.settings.SettingsFragment;
import app.util.AppUtils;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;
import com.lorsabex.ugvassistant.browser.FolderBrowserActivity;

public final class PreferenceActionListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                // pick a folder, starting at the external storage root
                Context context = ((SettingsFragment) this.target).getContext();
                // The extras ask FolderBrowserActivity for a single selection in directory mode,
                // with creating directories allowed.
                Intent intent = new Intent(context, FolderBrowserActivity.class);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("infocomltdfpicker.intent.ALLOW_CREATE_DIR", true);
                intent.putExtra("infocomltdfpicker.intent.MODE", FileBrowserBase.MODE_DIR);
                intent.putExtra("infocomltdfpicker.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                ((SettingsFragment) this.target).startActivityForResult(intent, 3);
                // The chosen folder comes back as the result of startActivityForResult under
                // request code 3. Returning false leaves the click unhandled for the preference.
                return false;

            case 1:
                ((SettingsFragment) this.target).showPrivacyPolicy();
                return true;

            case 2:
                try {
                    // The mailto URI is built from the email_address string. SENDTO with a mailto
                    // URI limits the chooser to apps that handle email.
                    Uri mailUri = Uri.parse("mailto:" + ((SettingsFragment) this.target).getString(R.string.email_address));
                    Intent emailIntent = new Intent("android.intent.action.SENDTO", mailUri);

                    emailIntent.putExtra("android.intent.extra.SUBJECT", ((SettingsFragment) this.target).getString(R.string.email_subject));
                    // The message body starts empty, and only the subject is filled in.
                    emailIntent.putExtra("android.intent.extra.TEXT", "");

                    ((SettingsFragment) this.target).startActivity(
                            Intent.createChooser(emailIntent, ((SettingsFragment) this.target).getString(R.string.email_title_intent)));
                } catch (Exception e) {
                    // Any exception while building or starting the chooser ends in this toast, not
                    // only a missing email app, and the click still counts as handled.
                    AppUtils.postLongToast(R.string.email_app_not_found);
                }

                return true;

            case 3:
                // Plain-text type lets the chooser offer any app that accepts shared text.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT",
                        "UGV Driver Assistant https://play.google.com/store/apps/details?id=com.lorsabex.ugvassistant");

                ((SettingsFragment) this.target).startActivity(Intent.createChooser(shareIntent, ((SettingsFragment) this.target).getString(R.string.share)));
                return true;

            case 4:
                // The package name is read at run time, so the store URI always names the
                // installed package.
                Uri marketUri = Uri.parse("market://details?id=" +
                        App.getContext().getPackageName());
                Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);

                // Only ActivityNotFoundException triggers the web fallback. If no app can open the
                // web page either, that second exception is not caught here.
                try {
                    ((SettingsFragment) this.target).startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    // no store app, fall back to the web page
                    ((SettingsFragment) this.target).startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=" +
                                    App.getContext().getPackageName())));
                }
                return true;

            default:
                // Kinds 0 to 4 are the only valid ones; others throw a NullPointerException.
                throw null;
        }
    }

    public PreferenceActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
